/*
 * Stand-in for the Android serial-port library com.kongqw.serialportlibrary, which no registry
 * here serves. A serial device file.
 */
package com.kongqw.serialportlibrary;

import java.io.File;

public class Device {

    private final File file;

    public Device(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
