/*
 * Checks GeoDirectFileBuffer against bytes written to a temporary file, comparing each read with a
 * known encoding and the file pointer after it. Fixed-width reads, varints, seeks, skips and block
 * reads each get one test. The tests also pin down failure cases: reads past the end or after
 * close throw UncheckedIOException, and an overlong varint throws IllegalArgumentException.
 */
package main.java.io.zrz.jgdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoDirectFileBufferTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each call writes to a new file under the rule's folder, which JUnit removes after the test.
   */
  private GeoBuffer open(byte[] bytes) throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), bytes);
    return new GeoDirectFileBuffer(file);
  }

  /**
   * Casting keeps only the low 8 bits, so values like 0xAC can be listed without byte casts.
   */
  private GeoBuffer open(int... bytes) throws IOException {
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
    return open(b);
  }

  // Byte i of the file is i % 251, so a byte read at a wrong offset shows.
  private static byte[] counting(int length) {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++) b[i] = (byte) (i % 251);
    return b;
  }

  @Test
  public void opensAtZeroAndTracksPosition() throws IOException {
    GeoBuffer buf = open(counting(100));
    assertEquals(0, buf.getFilePointer());
    assertEquals(100, buf.remainingBytes());
    buf.readInt32();
    assertEquals(4, buf.getFilePointer());
    assertEquals(96, buf.remainingBytes());
    buf.close();
    assertEquals(0, buf.getFilePointer());
    assertThrows(UncheckedIOException.class, buf::readInt32);
  }

  @Test
  public void readsFixedWidthValues() throws IOException {
    // The 38 bytes are 2+4+4+8 little-endian, two single bytes, then 2+4+4+8 big-endian, so
    // readInt16 to readD64 must read little-endian and readChar to readLong big-endian.
    ByteBuffer bb = ByteBuffer.allocate(38);
    bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) -2).putInt(-123456).putInt(-1).putDouble(2.5);
    bb.put((byte) 0xFF).put((byte) 0xFF);
    bb.order(ByteOrder.BIG_ENDIAN).putChar('Z').putFloat(1.5f).putInt(7654321).putLong(-9876543210L);
    GeoBuffer buf = open(bb.array());
    assertEquals(-2, buf.readInt16());
    assertEquals(-123456, buf.readInt32());
    // The same four 0xFF bytes that gave -1 for readInt32 read as 2^32 - 1 here.
    assertEquals(4294967295L, buf.readUInt32());
    assertEquals(2.5, buf.readD64(), 0);
    assertEquals(255, buf.readUnsignedByte());
    assertEquals(255, buf.readUInt8());
    assertEquals('Z', buf.readChar());
    assertEquals(1.5f, buf.readF32(), 0);
    assertEquals(7654321, buf.readInt());
    assertEquals(-9876543210L, buf.readLong());
    assertEquals(0, buf.remainingBytes());
    assertThrows(UncheckedIOException.class, buf::readInt);
    buf.close();
  }

  @Test(timeout = 10000)
  public void readsVarints() throws IOException {
    GeoBuffer buf = open(0xAC, 0x02, 0x85, 0x80, 0x80, 0x80, 0x80, 0x01, 0x41, 0x81, 0x01,
        0xC3, 0x80, 0x80, 0x80, 0x80, 0x01, 0x80, 0x80, 0x80, 0x80, 0x80);
    // Seven bits per byte, high bit continues: 0x2C + (0x02 << 7) = 44 + 256 = 300.
    assertEquals(300, buf.readVarUInt32());
    assertEquals((1L << 35) + 5, buf.readVarUInt64());
    // For signed varints the first byte's bit 6 is the sign and bits 0 to 5 the value: 0x41 gives
    // -1, and 0x81 0x01 gives 1 + (1 << 6) = 65.
    assertEquals(-1, buf.readVarInt32());
    assertEquals(65, buf.readVarInt32());
    assertEquals(-((1L << 34) + 3), buf.readVarInt64());
    // The five 0x80 bytes never end the varint; the read after this one fails with
    // UncheckedIOException.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, buf::readVarUInt32);
    assertEquals("malformed", e.getMessage());
    assertThrows(UncheckedIOException.class, buf::readVarInt32);
    buf.close();
  }

  @Test(timeout = 10000)
  public void seeksAndSkips() throws IOException {
    GeoBuffer buf = open(counting(50000));
    // forward past the mark's reach, back within it (reset), back before it (rewind), forward again
    for (long offset : new long[] {10000, 9000, 7000, 1000, 30000}) {
      buf.seek(offset);
      // By the counting pattern, the byte at any offset equals offset % 251.
      assertEquals(offset % 251, buf.readUInt8());
      assertEquals(offset + 1, buf.getFilePointer());
    }
    buf.skipBytes(100);
    assertEquals(30101 % 251, buf.readUInt8());
    ((GeoDirectFileBuffer) buf).skipBytes(200L);
    assertEquals(30302 % 251, buf.readUInt8());
    assertEquals(30303, buf.getFilePointer());
    buf.seek(49990);
    buf.skipBytes(100);
    // Skipping past the end may leave remainingBytes at zero or below, while a seek past the end
    // reports exactly 0.
    assertTrue(buf.remainingBytes() <= 0);
    buf.seek(60000);
    assertEquals(0, buf.remainingBytes());
    buf.close();
  }

  @Test
  public void readsBlocks() throws IOException {
    byte[] data = counting(20000);
    GeoBuffer buf = open(data);
    byte[] first = new byte[10000];
    buf.readFully(first);
    assertArrayEquals(Arrays.copyOfRange(data, 0, 10000), first);
    assertArrayEquals(Arrays.copyOfRange(data, 10000, 15000), buf.readFully(5000));
    assertEquals(15000, buf.getFilePointer());
    // Only 5000 bytes remain, so the read fails, yet the pointer is left at the end of the file.
    assertThrows(UncheckedIOException.class, () -> buf.readFully(6000));
    assertEquals(20000, buf.getFilePointer());
    buf.close();
  }
}
