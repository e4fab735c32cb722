package com.pelvono.app.bluetoothcontroller.model;

/**
 * The control values sent to the robot: the two actuators, and either the combined pad direction
 * (version 1) or the drive and steer stick positions (version 2).
 */
public class JoystickControls {

    private Integer actuator1;
    private Integer actuator2;
    private Integer direction;
    private Integer driveValue;
    private Integer steerValue;

    public JoystickControls(Integer actuator1, Integer actuator2, Integer direction) {
        this.actuator1 = actuator1;
        this.actuator2 = actuator2;
        this.direction = direction;
    }

    public JoystickControls(Integer actuator1, Integer actuator2, Integer driveValue, Integer steerValue) {
        this.actuator1 = actuator1;
        this.actuator2 = actuator2;
        this.driveValue = driveValue;
        this.steerValue = steerValue;
    }

    public Integer getActuator1() {
        return actuator1;
    }

    public void setActuator1(Integer actuator1) {
        this.actuator1 = actuator1;
    }

    public Integer getActuator2() {
        return actuator2;
    }

    public void setActuator2(Integer actuator2) {
        this.actuator2 = actuator2;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Integer getDriveValue() {
        return driveValue;
    }

    public void setDriveValue(Integer driveValue) {
        this.driveValue = driveValue;
    }

    public Integer getSteerValue() {
        return steerValue;
    }

    public void setSteerValue(Integer steerValue) {
        this.steerValue = steerValue;
    }
}
