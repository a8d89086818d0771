/*
 * Turns a Serializable object into a String by Java serialization, mapping each byte to one char
 * through ISO-8859-1, so deserialize gets the exact bytes back with the same charset. On any
 * exception both methods print the stack trace; serialize then returns an empty string and
 * deserialize returns null.
 */
package com.lanrelin.sdklib.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serialize {
    public static String serialize(Serializable obj) {
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);

            oos.flush();
            return baos.toString("ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static <T> T deserialize(String s, Class<T> clazz) {
        try{
            byte[] bIn = s.getBytes("ISO-8859-1");
            ByteArrayInputStream bais = new ByteArrayInputStream(bIn);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            // If the stored object has another type, cast throws ClassCastException, which is
            // caught, so the caller gets null.
            return clazz.cast(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
