package util;

public class ByteArrays {
    // copies src from srcOffset to its end into dst at dstOffset, as far as dst reaches
    public static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        // This is negative when srcOffset is past the end of src, and then nothing is copied.
        int length = Math.min(src.length - srcOffset, dst.length - dstOffset);
        if (length > 0) System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
