package cn.calnovo.zds.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A byte buffer that is written from its start; readableBytes() gives what was written.
 */
public class IoBuffer {
    public final ByteBuffer buf;

    private IoBuffer(ByteBuffer buf) {
        this.buf = buf;
    }

    public static IoBuffer allocate(int capacity) {
        return new IoBuffer(ByteBuffer.allocate(capacity));
    }

    public void writeByte(int b) {
        buf.put((byte) b);
    }

    public void writeBytes(byte[] bytes) {
        buf.put(bytes);
    }

    public byte[] readableBytes() {
        return Arrays.copyOf(buf.array(), buf.position());
    }
}
