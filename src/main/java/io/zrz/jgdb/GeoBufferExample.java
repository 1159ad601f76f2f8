package main.java.io.zrz.jgdb;

import java.io.File;
import java.io.FileNotFoundException;

// Opens a file, seeks to an offset and prints the int32 and the varint found there.
public class GeoBufferExample {

  public static void main(String[] args) throws FileNotFoundException {
    if (args.length < 1) {
      System.out.println("usage: GeoBufferExample FILE [OFFSET]");
      return;
    }
    // The offset defaults to 0; a non-numeric offset throws NumberFormatException before the file
    // is opened.
    long offset = args.length > 1 ? Long.parseLong(args[1]) : 0;
    GeoBuffer buffer = new GeoDirectFileBuffer(new File(args[0]));
    System.out.println(buffer);
    buffer.seek(offset);
    System.out.println("int32 at " + offset + ": " + buffer.readInt32());
    // The varint starts right after the four int32 bytes, at offset + 4.
    System.out.println("varuint32: " + buffer.readVarUInt32());
    System.out.println("position: " + buffer.getFilePointer() + " remaining: " + buffer.remainingBytes());
    buffer.close();
  }
}
