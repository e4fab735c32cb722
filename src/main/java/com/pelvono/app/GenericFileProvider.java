/*
 * Empty FileProvider subclass that inherits all behavior unchanged.
 */
package com.pelvono.app;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
