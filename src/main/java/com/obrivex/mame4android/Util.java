/*
 * Reads a whole text file into a String and writes a String to a file; StartActivity uses both for
 * its per-game download records.
 */
package com.obrivex.mame4android;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Util {

    /**
     * Reads character by character. Any error, including a missing file, yields "" rather than
     * partial text.
     */
    public static String filestr(String filename) {
        StringBuilder sbuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
            while (true) {
                int _char = reader.read();
                if (_char == -1) break;
                sbuilder.append((char) _char);
            }
        } catch (Exception e) {
            sbuilder.setLength(0);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return sbuilder.toString();
    }

    /**
     * Overwrites the file and returns true. On an IOException it prints the trace and returns
     * false. The try-with-resources block closes and flushes the writer.
     */
    public static boolean str2file(String text, String filename) {
        try{
            File oFile = new File(filename);
            FileWriter fileWriter = new FileWriter(oFile);
            try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(text);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
