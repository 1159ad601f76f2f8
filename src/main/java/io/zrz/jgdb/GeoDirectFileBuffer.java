/*
 * Reads a file forward as a stream of fixed-width and variable-length numbers for the GeoBuffer
 * interface, keeping its own count of the byte position in pos. Every fixed-width read goes
 * through readExactly into a reused scratch array, then a ByteBuffer decodes it big-endian; the
 * Int16, Int32, UInt32 and D64 readers reverse those bytes to give little-endian values. The
 * varint readers build on readByte and readUnsignedByte one byte at a time. Random access is done
 * by seek, which skips forward, or resets the BufferedInputStream to a mark held near recent
 * positions, or rewinds the file channel and rebuilds the stream.
 */
package main.java.io.zrz.jgdb;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeoDirectFileBuffer implements GeoBuffer {

  /**
   * File length captured once at construction; remainingBytes subtracts pos from it.
   */
  private final long len;
  /**
   * Position reached so far, advanced by every read, skip and seek; the stream keeps no offset of
   * its own, so each successful read must add its width here.
   */
  private long pos;
  private final File file;
  boolean marksupported=false;
  BufferedInputStream bis;
  FileInputStream fis;
  /**
   * Read limit passed to mark: the stream can reset to the mark only while no more than this many
   * bytes have been read past it.
   */
  private final int maxMarkBuffer=4000;
  /**
   * Kept below maxMarkBuffer so that a mark placed this far before a seek target can still reach
   * the target after a reset.
   */
  private final int maxMarkStepLength=3930;
  /**
   * Stream offset of the current mark, or -1 when there is none; seek's reset path requires it to
   * be at least zero.
   */
  private long markedPosition=-1;
  /**
   * Furthest offset a forward seek may reach without moving the mark, always the mark plus
   * maxMarkStepLength while a mark is set.
   */
  private long reachableMarkPosition=0;
  
  public  static boolean verbose=false;
  
  /**
   * Scratch arrays sized for 1, 2, 4 and 8 bytes, reused by every read, so each read overwrites
   * the bytes of the one before.
   */
  private byte[] buffer1 = new byte[1];
  
  private byte[] buffer2 = new byte[2];
  private byte[] buffer4 = new byte[4];
  private byte[] buffer8 = new byte[8];
  
   GeoDirectFileBuffer(File file) throws FileNotFoundException {
    this.file = file;
    fis=new FileInputStream(file);
    bis =new BufferedInputStream(fis);
    pos = 0;
    marksupported = bis.markSupported();
    if (marksupported) {
          // Marks offset 0 at once, so an early backward seek within the read limit can reset here
          // instead of reopening the stream.
          bis.mark(maxMarkBuffer);
          markedPosition=pos;
          reachableMarkPosition=markedPosition+maxMarkStepLength;
          
      }
    len = file.length();
   if (verbose) System.out.println(getClass()+":"+file.getAbsolutePath() + " " + len + " byte");
  }

  
  @Override
  public char readChar() {
      try {
          readExactly(buffer2);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      // ByteBuffer.wrap reads big-endian by default, so the bytes 00 41 give the char 'A'.
      ByteBuffer bb = ByteBuffer.wrap(buffer2);
      char ch=bb.getChar();
      pos += 2;
      return ch;
      
  }

  @Override
  public float readF32() {
      try {
          readExactly(buffer4);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      ByteBuffer bb = ByteBuffer.wrap(buffer4);
      float value=bb.getFloat();
      pos += 4;
      return value;
  }
  
  private short readShort() {
      try {
          readExactly(buffer2);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      ByteBuffer bb = ByteBuffer.wrap(buffer2);
      short value=bb.getShort();
      pos += 2;
      return value;
      
  }
  
   @Override
  public int readUnsignedByte() {
    // Masking turns the signed byte into 0 to 255, so the byte 0xFF gives 255 and not -1.
    return readByte()&0xff;
  }
  @Override
  public byte readByte(){
      try {
          readExactly(buffer1);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      // pos moves only after a full read; on end of file readExactly has already added the partial
      // count.
      pos += 1;
    return buffer1[0];
  }

  @Override
  public int readInt() {
      try {
          readExactly(buffer4);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      ByteBuffer bb = ByteBuffer.wrap(buffer4);
      int value=bb.getInt();
      pos += 4;
      return value;
  }
  
  @Override public long readLong() {
      try {
          readExactly(buffer8);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      ByteBuffer bb = ByteBuffer.wrap(buffer8);
      long value=bb.getLong();
      pos += 8;
      return value;
  }

  @Override public short readInt16() {
    // Reverses the big-endian result to read little-endian: bytes 01 00 give 0x0100 from readShort
    // and 1 after the swap.
    return Short.reverseBytes(readShort());
  }
  @Override public int readInt32() {
    return Integer.reverseBytes(readInt());
  }
  @Override public long readUInt32() {
    // The mask keeps the value unsigned: bytes FF FF FF FF become -1 as an int and 4294967295
    // here.
    return 0x00000000FFFFFFFFL & Integer.reverseBytes(readInt());
  }

  @Override
  public double readD64() {
    // The eight bytes are taken little-endian and their bits reinterpreted as an IEEE double.
    return Double.longBitsToDouble(Long.reverseBytes(readLong()));
  }

  // base-128 varint: 7 data bits per byte, high bit marks continuation
  @Override
  public int readVarUInt32() {
    int result = 0;
    for (int shift = 0; shift < 32; shift += 7) {
      final byte b = readByte();
      // Each group of seven bits is placed above the earlier ones, so the bytes AC 02 give 0x2C
      // plus 2 shifted by 7, which is 300.
      result |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return result;
      }
    }
    // Reached only when five bytes all had the continuation bit set.
    throw new IllegalArgumentException("malformed");
  }

  @Override
  public long readVarUInt64() {
    long result = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      final byte b = readByte();
      // The cast to long comes before the shift so that groups at shift 32 and above are not lost
      // to int arithmetic.
      result |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return result;
      }
    }
    throw new IllegalArgumentException("malformed");
  }
  
  // first byte: 6 data bits, bit 6 is the sign, bit 7 the continuation flag
  @Override
  public int readVarInt32() {
    int  b= readUnsignedByte();
    // The low six bits are the first magnitude bits; the byte 0x45 gives magnitude 5 with bit 6
    // set, so the result is -5.
    int  ret=(b&0x3f);
    int sign=1;
    if ((b & 0x40)!=0){
      sign=-1;
    }
    if ((b & 0x80)==0 ) {
        return sign*ret;
    }
    // Later bytes carry seven bits each from shift 6; this loop has no bound and ends only on a
    // byte without the continuation bit.
    for(int shift=6;;shift+=7) {
     b=readUnsignedByte();
     ret |= ((b & 0x7F) << shift);
     if ((b&0x80)==0 ) {
         return sign*ret;
     }
    }
  }
  
  
  
  @Override
  public long readVarInt64() {
    long  b= readUnsignedByte();
    long  ret=(b&0x3f);
    int sign=1;
    if ((b & 0x40)!=0){
      sign=-1;
    }
    if ((b & 0x80)==0 ) {
        return sign*ret;
    }
    for(int shift=6;;shift+=7) {
     b=readUnsignedByte();
     // b and ret are longs here, so the shift stays in 64-bit arithmetic.
     ret |= ((b & 0x7F) << shift);
     if ((b&0x80)==0 ) {
         return sign*ret;
     }
    }   
  }
  
  @Override
  public long remainingBytes() {
    return len - pos;
  }
  
  @Override
  public void seek(long pos){
      // Forward seek: skipping ahead in the stream is enough, after first moving the mark if the
      // target is past reachableMarkPosition.
      if (pos>=this.pos){
          try {
              if (marksupported && pos>reachableMarkPosition){  
               // Mark at 0 and seek to 10000: the stream skips to 6070, marks there, sets
               // reachableMarkPosition to 10000 and skips the last 3930 bytes.
               long target=pos-maxMarkStepLength;
               while (this.pos<target){
                  long skip=target-this.pos;
                  long skipped=bis.skip(skip);
                  // skip can return zero, for example at end of file, and then the loop stops with
                  // pos short of the target.
                  if (skipped<=0) break;
                  this.pos+=skipped;
               }
               markedPosition=this.pos;
               bis.mark(maxMarkBuffer);
               reachableMarkPosition=markedPosition+maxMarkStepLength;        
              }
              
              while (this.pos<pos){
                  long skip=pos-this.pos;
                  long skipped=bis.skip(skip);
                  if (skipped<=0) break;
                  this.pos+=skipped;
              }
              return;
              
          } catch (IOException ex) {
              Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          }
      }
      
      // Backward seek that the mark can serve: the target lies at or after the mark and the stream
      // is still within the read limit. From the example above, at 10000 a seek back to 8000
      // resets to 6070 and skips 1930.
      if (marksupported && (markedPosition>=0)  && (pos >= markedPosition)  && (this.pos-markedPosition < maxMarkBuffer)){
          try {   
              bis.reset();
              long toskip=pos-markedPosition;
              this.pos=markedPosition;
              while (this.pos<pos){
                  long skipped=bis.skip(toskip);
                  if (skipped<=0) break;
                  this.pos+=skipped;
                  toskip=pos-this.pos;
                  }
                  return;
              
          } catch (IOException ex) {
              System.out.println("request seek to "+pos+"   now at "+this.pos+"  marked at "+markedPosition);
              Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);                      
          }        
      }
    
      try {
          // Last resort: moving the shared channel to 0 repositions fis, and a fresh
          // BufferedInputStream drops the old buffered bytes that no longer match the file.
          fis.getChannel().position(0);    
          bis =new BufferedInputStream(fis,maxMarkBuffer);
          markedPosition=-1;
          
          if (marksupported) {
              bis.mark(maxMarkBuffer);
              markedPosition=0;
              reachableMarkPosition=markedPosition+maxMarkStepLength;
          }
          this.pos=0;
              if (marksupported && pos>reachableMarkPosition){  
               long target=pos-maxMarkStepLength;
               while (this.pos<target){
                  long skip=target-this.pos;
                  long skipped=bis.skip(skip);
                  if (skipped<=0) break;
                  this.pos+=skipped;
               }
               markedPosition=this.pos;
               bis.mark(maxMarkBuffer);
               reachableMarkPosition=markedPosition+maxMarkStepLength;        
              }
  
          // When marksupported is false, markedPosition is -1 here, so toskip starts one byte past
          // the target; skip returns at most the bytes it can skip and the loop stops once pos
          // reaches the target.
          long toskip=pos-markedPosition;
          while (this.pos<pos){
              long skipped=bis.skip(toskip);
              if (skipped<=0) break;
              this.pos+=skipped;
              toskip=pos-this.pos;
          }
          
      } catch (FileNotFoundException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
      }
       }
 
 @Override
  public void skipBytes(int i) {
      try {
          long remaining=i;
          while (remaining>0){
              long skipped=bis.skip(remaining);
              if (skipped<=0) break;
              remaining-=skipped;
          }
          // Only the bytes actually skipped are added, so pos matches the stream even when the
          // file ends early.
          pos += i-remaining;
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
      }
  }
 
 public void skipBytes(long i) {
      try {
          long remaining=i;
          while (remaining>0){
              long skipped=bis.skip(remaining);
              if (skipped<=0) break;
              remaining-=skipped;
          }
          pos += i-remaining;
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
      }
  }

  // Fills the buffer from the stream; at end of file it adds the bytes read to pos and throws.
  private void readExactly(byte[] buffer) throws IOException {
      int n=bis.readNBytes(buffer,0,buffer.length);
      // EOFException is wrapped in UncheckedIOException here, so it is not caught by the callers'
      // IOException handlers and reaches the caller as is.
      if (n<buffer.length) {pos+=n; throw new UncheckedIOException(new EOFException());}
  }

  @Override
  public void readFully(byte[] buffer) {
      try {
          readExactly(buffer);
      } catch (IOException ex) {
          Logger.getLogger(GeoDirectFileBuffer.class.getName()).log(Level.SEVERE, null, ex);
          throw new UncheckedIOException(ex);
      }
      // Added only after a full read, just like the other readers.
      pos += buffer.length;
  }
  
  @Override public byte[] readFully(int size) {
  
    // A negative size makes the array allocation throw NegativeArraySizeException, and zero
    // returns an empty array without reading.
    byte[] buffer = new byte[size];
    readFully(buffer);
    return buffer;
  }

  @Override
  public long getFilePointer() {
    return pos;
  }
  
  @Override
  public void close() {
      try {
          // Clearing the mark state leaves seek with no mark to reset to after close.
          markedPosition=-1;
          reachableMarkPosition=-1;
          bis.close();
          fis.close();
          pos=0;
      } catch (IOException e) {
      }
  }

  @Override
  public int readUInt8() {
    return readUnsignedByte();
  }
  
  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "@" + file.getAbsolutePath() + " length:" + len;
  }
  
}
