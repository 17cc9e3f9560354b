/*
 * Java entry points for native routines in the "revecoder" library, which the static initializer
 * loads once when the class is first used. The five public overloaded encodeBytes and decodeBytes
 * methods only forward their arguments to private natives chosen by parameter list. The four
 * public natives at the end are called directly. Array contents, offsets and return values are
 * defined only by the native side.
 */
package com.elvalio.itelmobiledialer.signalling.encoding;

public class REVECoder {



    static {
        try {
            // Runs once per class loader, before any call below can reach a native method; the
            // library name resolves to a platform file such as librevecoder.so on Android.
            System.loadLibrary("revecoder");
        }
        catch (Exception e){
        }
    }

    /**
     * The overloads add no checks, so offsets, lengths and buffer sizes go unchanged to the native
     * code.
     */
    public static int  encodeBytes(byte[] src, int offs, int len, byte[] dest, int starti, byte[] smallbuf, int sl){
        return encodeBytes1(src,offs,len, dest,  starti, smallbuf,  sl);

    }
    public static int  encodeBytes(byte[] src, int offs, int len, byte[] dest, int starti, int id){
          return encodeBytes2(src,offs,len, dest,  starti, id);
    }
    public static int  encodeBytes(byte[] src, int offs, int len, byte[] dest, int starti){
        return encodeBytes3(src,offs,len, dest,  starti);
    }
    public static int  decodeBytes(byte[] src, int offs, int len, byte[] dest, int starti){
         return decodeBytes1(src,offs,len, dest,  starti);
     }
    public static int  decodeBytes(byte[] src, int offs, int len, int id, byte[] dest, int starti){
        return decodeBytes2(src,offs,len, id,dest,  starti);
    }

     /**
      * Native methods are bound by name and signature when first called; if the library did not
      * load, the call throws UnsatisfiedLinkError.
      */
     private static native int encodeBytes1(byte[] src, int offs, int len, byte[] dest, int starti, byte[] smallbuf, int sl);
     private static native int encodeBytes2(byte[] src, int offs, int len, byte[] dest, int starti, int id);
     private static native int encodeBytes3(byte[] src, int offs, int len, byte[] dest, int starti);
     private static native int decodeBytes1(byte[] src, int offs, int len, byte[] dest, int starti);
     private static native int decodeBytes2(byte[] src, int offs, int len, int id, byte[] dest, int starti);




     /**
      * Unlike the forwarding overloads, these are public natives called directly; the caller sets
      * endframe for each call.
      */
     public static native int  encode(byte[] src, int offs, int len, byte[] dest, int starti, byte[] smallbuf, int sl, boolean endframe);
     public static native int  decode(byte[] src, int offs, int len, byte[] dest, int starti, byte[] smallbuf, int sl, boolean endframe);
     public static native int  encodeProv(byte[] src, int offs, int len, int id);
     public static native int  decodeProv(byte[] src, int offs, int len, int id);
}
