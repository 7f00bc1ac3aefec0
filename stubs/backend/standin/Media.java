/*
 * Part of the stand-in backend (Backend.java): the media the data's items point to, generated.
 * Progressive audio is a WAV of a sine tone (8 kHz, mono, 16 bit) served with byte ranges; a live
 * channel is an HLS playlist of a sliding window of 2 s fragmented-MP4 segments of the same PCM,
 * numbered by the clock; posters are solid PNG placeholders.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Media {

    static final int RATE = 8000;
    static final int SEGMENT_SAMPLES = 2 * RATE;
    static final int WINDOW = 6;

    /** The little-endian 16-bit sample at index i of a tone of hz. */
    static short sample(long i, int hz) {
        return (short) (6000 * Math.sin(2 * Math.PI * hz * (i % RATE) / RATE));
    }

    /**
     * A WAV tone of the given length, with byte ranges. With stall > 0 the body stops after that
     * many seconds of sound and the connection is held, as a network that stops delivering does.
     */
    static void wav(HttpExchange ex, int seconds, int hz, int stall) throws IOException {
        long data = (long) seconds * RATE * 2, total = 44 + data;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(header, 36 + data, 4);
        header.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(header, 16, 4);
        le(header, 1, 2);
        le(header, 1, 2);
        le(header, RATE, 4);
        le(header, RATE * 2, 4);
        le(header, 2, 2);
        le(header, 16, 2);
        header.write("data".getBytes(StandardCharsets.US_ASCII));
        le(header, data, 4);
        byte[] head = header.toByteArray();

        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the first byte position of the Range header is read, so a request such as
            // bytes=100-199 gets bytes 100 to total-1 with a matching Content-Range. A server
            // following HTTP range rules would send just the 100 bytes asked for, and would accept
            // a suffix form such as bytes=-500, which has no start number for this parse to read.
            from = Math.min(total, Long.parseLong(range.substring(6, range.indexOf('-'))));
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, total - from);
        byte[] buffer = new byte[8192];
        try (OutputStream out = ex.getResponseBody()) {
            for (long pos = from; pos < total; ) {
                if (stall > 0 && pos >= 44 + (long) stall * RATE * 2) {
                    out.flush();
                    Thread.sleep(600000);
                }
                int n = (int) Math.min(buffer.length, total - pos);
                for (int k = 0; k < n; k++, pos++) {
                    if (pos < 44) {
                        buffer[k] = head[(int) pos];
                    } else {
                        short s = sample((pos - 44) / 2, hz);
                        buffer[k] = (byte) ((pos - 44) % 2 == 0 ? s : s >> 8);
                    }
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException | InterruptedException e) {
            // The player closed the connection: it seeks or stops.
        }
    }

    /** name.m3u8, name/init.mp4 or name/N.m4s of the live channel name. */
    static void live(HttpExchange ex, String path) throws IOException {
        int slash = path.indexOf('/');
        String name = slash < 0 ? path.replace(".m3u8", "") : path.substring(0, slash);
        int hz = 200 + Math.floorMod(name.hashCode(), 400);
        if (slash < 0) {
            long now = System.currentTimeMillis() / 2000;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n");
            sb.append("#EXT-X-MEDIA-SEQUENCE:").append(now - WINDOW + 1).append('\n');
            sb.append("#EXT-X-MAP:URI=\"").append(name).append("/init.mp4\"\n");
            for (long seq = now - WINDOW + 1; seq <= now; seq++) {
                sb.append("#EXTINF:2.0,\n").append(name).append('/').append(seq).append(".m4s\n");
            }
            Backend.send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
        } else if (path.endsWith("/init.mp4")) {
            Backend.send(ex, 200, "video/mp4", init());
        } else {
            Backend.send(ex, 200, "video/mp4", segment(Long.parseLong(Backend.last(path).replace(".m4s", "")), hz));
        }
    }

    static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    static byte[] init() throws IOException {
        return cat(box("ftyp", "iso6", 0, "iso6", "mp41"),
                box("moov",
                        box("mvhd", 0, 0, 0, 1000, 0, 0x10000, new byte[]{1, 0}, new byte[10], MATRIX, new byte[24], 2),
                        box("trak",
                                box("tkhd", 3, 0, 0, 1, 0, 0, new byte[8], 0, new byte[]{1, 0, 0, 0}, MATRIX, 0, 0),
                                box("mdia",
                                        box("mdhd", 0, 0, 0, RATE, 0, new byte[]{0x55, (byte) 0xc4, 0, 0}),
                                        box("hdlr", 0, 0, "soun", new byte[12], "audio\0"),
                                        box("minf",
                                                box("smhd", 0, 0),
                                                box("dinf", box("dref", 0, 1, box("url ", 1))),
                                                box("stbl",
                                                        box("stsd", 0, 1, box("sowt", new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, new byte[8],
                                                                new byte[]{0, 1, 0, 16}, 0, RATE << 16)),
                                                        box("stts", 0, 0), box("stsc", 0, 0), box("stsz", 0, 0, 0), box("stco", 0, 0))))),
                        box("mvex", box("trex", 0, 1, 1, 0, 0, 0))));
    }

    /** Segment seq: a fragment of SEGMENT_SAMPLES samples in 20 PCM samples of 800 each. */
    static byte[] segment(long seq, int hz) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long start = seq * SEGMENT_SAMPLES;
        for (long i = start; i < start + SEGMENT_SAMPLES; i++) le(pcm, sample(i, hz), 2);
        int[] table = new int[40];
        for (int k = 0; k < 40; k += 2) {
            table[k] = 800;
            table[k + 1] = 1600;
        }
        int offset = 0;
        byte[] moof = null;
        for (int pass = 0; pass < 2; pass++) {
            moof = box("moof", box("mfhd", 0, (int) seq),
                    box("traf", box("tfhd", 0x20000, 1),
                            box("tfdt", 0x1000000, (int) (start >>> 32), (int) start),
                            box("trun", 0x301, 20, offset, table)));
            offset = moof.length + 8;
        }
        return cat(moof, box("mdat", pcm.toByteArray()));
    }

    /** A box of type and its parts: ints are written as 32 bits, strings as ASCII, arrays as they are. */
    static byte[] box(String type, Object... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) be(body, (Integer) part);
            else if (part instanceof String) body.write(((String) part).getBytes(StandardCharsets.US_ASCII));
            else if (part instanceof int[]) for (int v : (int[]) part) be(body, v);
            else body.write((byte[]) part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        be(out, body.size() + 8);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    static void be(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static void le(ByteArrayOutputStream out, long v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((int) (v >>> (8 * i)));
    }

    /** A solid placeholder whose colour follows the poster's name. */
    static byte[] poster(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(path.hashCode() * 0x9E3779B1, 360) / 360f, 0.55f, 0.75f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
