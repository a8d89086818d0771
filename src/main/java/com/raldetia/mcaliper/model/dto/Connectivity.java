/*
 * Ways a tool can connect. toString returns a display label instead of the constant name, so
 * bluetooth prints Bluetooth BLE.
 */
package com.raldetia.mcaliper.model.dto;

public enum Connectivity
{
    manual("Manual"),
    bluetooth("Bluetooth BLE"),
    keyboard("Keyboard"),
    external("External"),
    bluetooth_lanrelin("Bluetooth Lanrelin");

    private String name;

    Connectivity(String a_name)
    {
        name = a_name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
