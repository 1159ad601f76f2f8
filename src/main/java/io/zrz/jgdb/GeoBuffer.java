package main.java.io.zrz.jgdb;

// A reader of a binary file: little- and big-endian values, bytes, varints, seeks, skips and block reads.
public interface GeoBuffer {

  char readChar();

  float readF32();

  int readUnsignedByte();

  byte readByte();

  /**
   * readInt and readLong read big-endian, while readInt16, readInt32, readUInt32 and readD64 read
   * little-endian.
   */
  int readInt();

  long readLong();

  short readInt16();

  int readInt32();

  long readUInt32();

  double readD64();

  int readVarUInt32();

  long readVarUInt64();

  int readVarInt32();

  long readVarInt64();

  long remainingBytes();

  void seek(long pos);

  void skipBytes(int i);

  void readFully(byte[] buffer);

  byte[] readFully(int size);

  long getFilePointer();

  void close();

  int readUInt8();
}
