// Stand-in for the content server's media files: builds small clips from plain bytes, fetching nothing.
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the media the stand-in serves: a WAV tone (radio tracks, audio items), an MP4 with one
 * H.264 video track whose frames are I_PCM macroblocks, so no encoder is needed, and PNG pictures.
 */
final class Media {

    private static final int SIZE = 32;
    private static final int MBS = (SIZE / 16) * (SIZE / 16);

    private Media() { }

    /** 16-bit mono PCM sine tone in a RIFF/WAVE file. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + samples * 2).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put(ascii("data")).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 6000));
        }
        return b.array();
    }

    /** A flat two-tone RGB picture: the top two thirds in one colour, the rest in another. */
    static byte[] png(int width, int height, int top, int bottom) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            int rgb = y < height * 2 / 3 ? top : bottom;
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        byte[] header = cat(u32(width), u32(height), new byte[]{8, 2, 0, 0, 0});
        return cat(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
                chunk("IHDR", header), chunk("IDAT", packed.toByteArray()), chunk("IEND", new byte[0]));
    }

    private static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        return cat(u32(data.length), ascii(type), data, u32((int) crc.getValue()));
    }

    /** A 32x32 MP4 of {@code seconds} at {@code fps}; every frame is an IDR picture of one flat colour. */
    static byte[] mp4(int seconds, int fps, int hue) {
        return mp4Frames(seconds * fps, fps, hue);
    }

    /** The same, {@code frames} long, so it may end between whole seconds as ad creatives do. */
    static byte[] mp4Frames(int frames, int fps, int hue) {
        byte[] sps = nal(0x67, spsRbsp());
        byte[] pps = nal(0x68, ppsRbsp());
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        int[] sizes = new int[frames];
        for (int i = 0; i < frames; i++) {
            byte[] slice = nal(0x65, sliceRbsp(i, hue));
            sizes[i] = slice.length + 4;
            mdat.write(ByteBuffer.allocate(4).putInt(slice.length).array(), 0, 4);
            mdat.write(slice, 0, slice.length);
        }
        int durationMs = frames * 1000 / fps;
        byte[] ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isomiso2avc1mp41"));
        // The moov size doesn't depend on the chunk offset value, so build it twice.
        byte[] moov = moov(sps, pps, sizes, fps, durationMs, 0);
        int offset = ftyp.length + moov.length + 8;
        moov = moov(sps, pps, sizes, fps, durationMs, offset);
        return cat(ftyp, moov, box("mdat", mdat.toByteArray()));
    }

    private static byte[] moov(byte[] sps, byte[] pps, int[] sizes, int fps, int durationMs, int offset) {
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = full("mvhd", 0, 0, u32(0), u32(0), u32(1000), u32(durationMs), u32(0x10000),
                u16(0x100), new byte[10], matrix, new byte[24], u32(2));
        byte[] tkhd = full("tkhd", 0, 3, u32(0), u32(0), u32(1), u32(0), u32(durationMs), new byte[8],
                u16(0), u16(0), u16(0), u16(0), matrix, u32(SIZE << 16), u32(SIZE << 16));
        byte[] mdhd = full("mdhd", 0, 0, u32(0), u32(0), u32(1000), u32(durationMs), u16(0x55c4), u16(0));
        byte[] hdlr = full("hdlr", 0, 0, u32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
        byte[] avcC = box("avcC", new byte[]{1, 66, (byte) 0xc0, 10, (byte) 0xff, (byte) 0xe1},
                u16(sps.length), sps, new byte[]{1}, u16(pps.length), pps);
        byte[] avc1 = box("avc1", new byte[6], u16(1), new byte[16], u16(SIZE), u16(SIZE),
                u32(0x480000), u32(0x480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xffff), avcC);
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        for (int s : sizes) {
            stsz.write(u32(s), 0, 4);
        }
        byte[] stbl = box("stbl",
                full("stsd", 0, 0, u32(1), avc1),
                full("stts", 0, 0, u32(1), u32(sizes.length), u32(1000 / fps)),
                full("stsc", 0, 0, u32(1), u32(1), u32(sizes.length), u32(1)),
                full("stsz", 0, 0, u32(0), u32(sizes.length), stsz.toByteArray()),
                full("stco", 0, 0, u32(1), u32(offset)));
        byte[] dinf = box("dinf", full("dref", 0, 0, u32(1), full("url ", 0, 1)));
        byte[] minf = box("minf", full("vmhd", 0, 1, new byte[8]), dinf, stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    // Baseline profile, level 1.0, 2x2 macroblocks, POC type 2, no VUI.
    private static byte[] spsRbsp() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xc0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(SIZE / 16 - 1).ue(SIZE / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).trailing();
        return b.bytes();
    }

    // CAVLC, deblocking control present so slices can switch the filter off.
    private static byte[] ppsRbsp() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).trailing();
        return b.bytes();
    }

    // One I slice of I_PCM macroblocks; consecutive IDR pictures differ in idr_pic_id.
    private static byte[] sliceRbsp(int frame, int hue) {
        int y = 40 + (frame * 13) % 180;
        int cb = 16 + (hue * 37) % 224;
        int cr = 16 + (hue * 91 + frame * 5) % 224;
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(frame & 1).u(1, 0).u(1, 0).se(0).ue(1);
        for (int mb = 0; mb < MBS; mb++) {
            b.ue(25).align();
            for (int i = 0; i < 256; i++) {
                b.u(8, y);
            }
            for (int i = 0; i < 64; i++) {
                b.u(8, cb);
            }
            for (int i = 0; i < 64; i++) {
                b.u(8, cr);
            }
        }
        return b.trailing().bytes();
    }

    // Adds the NAL header and emulation-prevention bytes.
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros >= 2 && (value & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(u32(body.length + 8), ascii(type), body);
    }

    private static byte[] full(String type, int version, int flags, byte[]... parts) {
        return box(type, cat(u32((version << 24) | flags), cat(parts)));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] u32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        Bits trailing() {
            return u(1, 1).align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
