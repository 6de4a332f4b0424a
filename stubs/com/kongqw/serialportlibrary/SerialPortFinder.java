/*
 * Stand-in for the Android serial-port library com.kongqw.serialportlibrary, which no registry
 * here serves. Lists the serial device files that the kernel's tty driver table names.
 */
package com.kongqw.serialportlibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class SerialPortFinder {

    private static final String DRIVERS = "/proc/tty/drivers";

    /**
     * Each line of the table is: driver name, device path prefix, major, minor range, type. For
     * the drivers of type "serial", every file whose path starts with the prefix is a port.
     */
    public ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(DRIVERS))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) {
                    continue;
                }
                String prefix = fields[1];
                File[] files = new File(prefix).getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(prefix)) {
                        devices.add(new Device(file));
                    }
                }
            }
        } catch (IOException e) {
            // no driver table: no ports
        }
        return devices;
    }
}
