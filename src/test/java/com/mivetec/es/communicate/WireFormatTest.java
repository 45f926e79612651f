/*
 * Tests that serialize engine packets and either compare the bytes with fixed expectations or read
 * them back. The logon test pins the exact hex dump and length. The custom message test reads a
 * header and then the body from the same buffer, checking each field. The blob test pads the
 * serialized bytes before reading them back. bytes() copies a buffer's readable region without
 * moving its reader index.
 */
package com.mivetec.es.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.proto.BlobAndTagContract;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.ReqLogon;
import com.mivetec.es.communicate.utils.BufferUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import org.junit.Test;

/** What the engine's packets look like on the wire, and that they read back the same. */
public class WireFormatTest {

    private static byte[] bytes(ByteBuf buf) {
        // Copies only the readable region and leaves readerIndex where it was.
        return ByteBufUtil.getBytes(buf, buf.readerIndex(), buf.readableBytes());
    }

    @Test
    public void logonIsHeaderThenThreeIntLengthStrings() throws Exception {
        ByteBuf buf = new ReqLogon((byte) 11, 7, "u1", "placeholder", "", "pw").serialize();
        String hex = ByteBufUtil.hexDump(buf);
        // The whole dump is pinned, so any change to field order, padding or length prefixes in
        // ReqLogon or its header fails here.
        assertEquals("ff05700007000000" + "1d000000"
                + "027531" + "000000000000000000" + "025f30" + "000000000000000000"
                + "19000000" + "0b000000" + ByteBufUtil.hexDump("placeholder".getBytes("utf-8"))
                + "02000000" + "7077" + "00000000", hex);
        // The total serialized size for these arguments.
        assertEquals(65, buf.readableBytes());
    }

    @Test
    public void customMessageReadsBackWithItsHeader() throws Exception {
        byte[] content = "{\"text\":\"你好\"}".getBytes("utf-8");
        ByteBuf buf = new CustomMessage((byte) 11, 42, "alice", "bob", 3001, content,
                MessageType.NORMAL_MESSAGE_ASYNC).serialize();
        // For this content (11 ASCII bytes plus 6 bytes for the two characters, 17 in all) the
        // expected size is 36 + 4 + 4 + 17 + 4 = 65.
        assertEquals(36 + 4 + 4 + content.length + 4, buf.readableBytes());

        Header header = new Header((byte) 11);
        // Reading the header advances the buffer past it, so what remains readable is exactly the
        // body; the check on the next lines depends on that.
        header.deserialize(buf);
        assertEquals(MessageType.NORMAL_MESSAGE_ASYNC.getType(), header.getMessageType());
        assertEquals(42, header.getMessageID());
        assertEquals("alice", header.getUserID());
        assertEquals("bob", header.getDestUserID());
        assertEquals(buf.readableBytes(), header.getMessageBodyLen());

        CustomMessage read = new CustomMessage();
        // Reads the body from where the header left off; it must come after header.deserialize.
        read.deserialize(buf);
        assertArrayEquals(content, read.getContent());
        assertEquals(3001, read.getInformationType());
    }

    @Test
    public void taggedBlobReadsBackIgnoringTrailingZeros() throws Exception {
        byte[] msg = "picture bytes".getBytes("utf-8");
        ByteBuf buf = new BlobAndTagContract(msg, "img:1").serialize();
        BlobAndTagContract read = new BlobAndTagContract();
        // writeZero appends 8 zero bytes before the copy. deserialize must stop at the lengths the
        // packet itself carries and return the same message and tag.
        read.deserialize(BufferUtils.wrappedBuffer(bytes(buf.writeZero(8))));
        assertArrayEquals(msg, read.getMsg());
        assertEquals("img:1", read.getTag());
    }
}
