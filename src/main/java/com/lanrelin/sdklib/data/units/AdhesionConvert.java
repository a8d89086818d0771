package com.lanrelin.sdklib.data.units;

public class AdhesionConvert {

    /**
     * Uses N/mm² as the pivot. The source is first brought to it, then taken to the target. Units
     * other than PSI and newton pass through unchanged.
     */
    public static double convert(AdhesionUnits adhesionUnits, BaseUnit fromUnit, BaseUnit toUnit, double value)
    {
        // convert from pound per square inch to newton per mm squared ;
        if ( fromUnit instanceof PSIUnit ) {
            // e.g. 1000 psi becomes 6.895 N/mm².
            value /= 145.0377;
        }

        // convert from newton force to newton per mm squared using dolly size
        if ( fromUnit instanceof NewtonUnit ) {
            // Needs a dolly size from setupForBatch, otherwise getDollySize is null and this
            // throws. A 20 mm diameter gives 314.16 mm², so 1000 N becomes 3.18 N/mm².
            double radius = adhesionUnits.getDollySize().getDiameter() / 2.0;
            value /= (radius * radius * Math.PI);
        }

        // convert from newton per mm squared to pound per square inch
        if ( toUnit instanceof PSIUnit ) {

            // e.g. 2 N/mm² becomes 290.08 psi.
            value *= 145.0377;
        }

        // convert from newton per square mm to newton using dolly size
        if ( toUnit instanceof NewtonUnit) {
            double radius = adhesionUnits.getDollySize().getDiameter() / 2.0;
            value *= (radius * radius * Math.PI);
        }

        return value;
    }
}
