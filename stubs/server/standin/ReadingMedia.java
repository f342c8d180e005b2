/*
 * Part of the stand-in server (see StandInServer, ReadingRoutes): the media of the reading domain.
 * It writes the files the app shows and plays (solid-colour PNGs, WAVs of short sine tones, a tiny
 * uncompressed AVI for video bubbles) by hand, without AWT, and scores a follow-read take against
 * the bubble's source audio.
 *
 * Scoring: each file is turned into a loudness envelope of 20 ms frames and a duration.
 *  - WAV (PCM 8/16 bit): RMS of each 20 ms window of the samples.
 *  - AMR-NB ("#!AMR\n" file, or AMR frames found in the mdat box of a 3GP, as the app's
 *    MediaRecorder writes THREE_GPP/AMR_NB): one 20 ms frame per AMR frame; a speech frame counts
 *    1, a comfort-noise frame 0.1, a no-data frame 0 (the codec isn't decoded).
 *  - MP4/3GP with AAC: duration from mdhd, one envelope value per sample from stsz (an AAC frame's
 *    size grows with what it carries; silence gives tiny frames).
 * Stars: an unknown or empty recording scores 0, a silent one 1. Otherwise the duration match
 * (shorter / longer) and, when both envelopes vary, the correlation of the two envelopes (each
 * stretched to 40 points) are averaged to s in [0, 1], and the stars are 1 + round(4 s).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class ReadingMedia {
    static final int RATE = 8000;

    private ReadingMedia() {
    }

    /** rgb as "#RRGGBB". */
    static byte[] png(int width, int height, String rgb) {
        int c = Integer.parseInt(rgb.substring(1), 16);
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        pngChunk(out, "IHDR", ihdr.array());
        pngChunk(out, "IDAT", z.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    /**
     * A spoken-word stand-in: one 250 ms tone burst per syllable (vowel group) of the word, 60 ms
     * apart, with soft edges.
     */
    static short[] word(String word, double freq) {
        int syllables = Math.max(1, word.toLowerCase().replaceAll("[^aeiouy]+", " ").trim().split(" ").length);
        int burst = RATE / 4, gap = RATE * 60 / 1000;
        short[] s = new short[syllables * (burst + gap) + gap];
        for (int k = 0; k < syllables; k++) {
            int start = gap + k * (burst + gap);
            double f = freq * (1 + 0.08 * (k % 2));
            for (int i = 0; i < burst; i++) {
                double edge = Math.min(1, Math.min(i, burst - i) / (RATE * 0.03));
                s[start + i] = (short) (9000 * edge * Math.sin(2 * Math.PI * f * i / RATE));
            }
        }
        return s;
    }

    static short[] join(List<short[]> parts) {
        int gap = RATE / 5, n = gap;
        for (short[] p : parts) n += p.length + gap;
        short[] all = new short[n];
        int at = gap;
        for (short[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length + gap;
        }
        return all;
    }

    /** 16-bit mono PCM WAV at RATE. */
    static byte[] wav(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + samples.length * 2).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put(ascii("data")).putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    /** An uncompressed (BI_RGB) AVI: frames of 64x48 at 5 fps, cycling through the colours. */
    static byte[] avi(String... colours) {
        int w = 64, h = 48, frames = 10, size = w * h * 3;
        ByteBuffer b = ByteBuffer.allocate(1024 + frames * (size + 8 + 16)).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(0).put(ascii("AVI "));
        b.put(ascii("LIST")).putInt(4 + 64 + 12 + 64 + 48).put(ascii("hdrl"));
        b.put(ascii("avih")).putInt(56).putInt(200000).putInt(size * 5).putInt(0).putInt(0x10).putInt(frames)
                .putInt(0).putInt(1).putInt(size).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(ascii("LIST")).putInt(4 + 64 + 48).put(ascii("strl"));
        b.put(ascii("strh")).putInt(56).put(ascii("vids")).put(ascii("DIB ")).putInt(0).putShort((short) 0)
                .putShort((short) 0).putInt(0).putInt(1).putInt(5).putInt(0).putInt(frames).putInt(size).putInt(-1)
                .putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        b.put(ascii("strf")).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(size).putInt(0).putInt(0).putInt(0).putInt(0);
        int movi = b.position() + 8;
        b.put(ascii("LIST")).putInt(4 + frames * (size + 8)).put(ascii("movi"));
        int[] offsets = new int[frames];
        for (int f = 0; f < frames; f++) {
            offsets[f] = b.position() - movi;
            int c = Integer.parseInt(colours[f % colours.length].substring(1), 16);
            b.put(ascii("00db")).putInt(size);
            for (int i = 0; i < w * h; i++) b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16));
        }
        b.put(ascii("idx1")).putInt(frames * 16);
        for (int f = 0; f < frames; f++) b.put(ascii("00db")).putInt(0x10).putInt(offsets[f]).putInt(size);
        int length = b.position();
        b.putInt(4, length - 8);
        byte[] out = new byte[length];
        b.rewind();
        b.get(out);
        return out;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Stars 0-5 for a take against its source (see the top of the file). */
    static int score(byte[] source, byte[] recording) {
        Sound rec = recording == null ? null : sound(recording);
        if (rec == null || rec.envelope.length == 0 || rec.seconds <= 0) return 0;
        if (max(rec.envelope) < 1e-3) return 1;
        Sound src = source == null ? null : sound(source);
        if (src == null || src.envelope.length == 0 || src.seconds <= 0) return 1;
        double duration = Math.min(src.seconds, rec.seconds) / Math.max(src.seconds, rec.seconds);
        double[] a = stretch(src.envelope, 40), b = stretch(rec.envelope, 40);
        double s = duration;
        if (spread(a) > 1e-3 && spread(b) > 1e-3) s = (duration + Math.max(0, correlation(a, b))) / 2;
        return 1 + (int) Math.round(4 * s);
    }

    private static final class Sound {
        double[] envelope;
        double seconds;

        Sound(double[] envelope, double seconds) {
            this.envelope = envelope;
            this.seconds = seconds;
        }
    }

    private static Sound sound(byte[] d) {
        try {
            if (d.length >= 12 && text(d, 0, 4).equals("RIFF") && text(d, 8, 4).equals("WAVE")) return wavSound(d);
            if (d.length >= 6 && text(d, 0, 6).equals("#!AMR\n")) return amrSound(d, 6, d.length);
            if (d.length >= 8 && text(d, 4, 4).equals("ftyp")) return isoSound(d);
        } catch (RuntimeException e) {
            // a file cut short or not what its header says: unknown
        }
        return null;
    }

    private static Sound wavSound(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0, at = 12;
        while (at + 8 <= d.length) {
            String id = text(d, at, 4);
            int len = b.getInt(at + 4);
            if (id.equals("fmt ")) {
                if (b.getShort(at + 8) != 1) return null;
                channels = b.getShort(at + 10);
                rate = b.getInt(at + 12);
                bits = b.getShort(at + 22);
            } else if (id.equals("data") && channels > 0 && (bits == 8 || bits == 16)) {
                int frame = channels * bits / 8;
                int count = Math.min(len, d.length - at - 8) / frame;
                int window = Math.max(1, rate / 50);
                double[] env = new double[(count + window - 1) / window];
                for (int w = 0; w < env.length; w++) {
                    double sum = 0;
                    int n = 0;
                    for (int i = w * window; i < Math.min(count, (w + 1) * window); i++, n++) {
                        int p = at + 8 + i * frame;
                        double v = bits == 16 ? b.getShort(p) / 32768.0 : ((d[p] & 0xff) - 128) / 128.0;
                        sum += v * v;
                    }
                    env[w] = Math.sqrt(sum / Math.max(1, n));
                }
                return new Sound(env, count / (double) rate);
            }
            at += 8 + len + (len & 1);
        }
        return null;
    }

    /** AMR-NB frame sizes (without the header byte) by frame type. */
    private static final int[] AMR_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    private static Sound amrSound(byte[] d, int from, int to) {
        List<Double> env = new ArrayList<>();
        for (int at = from; at < to; ) {
            int type = (d[at] >> 3) & 0x0f;
            env.add(type <= 7 ? 1.0 : type == 8 ? 0.1 : 0.0);
            at += 1 + AMR_SIZES[type];
        }
        double[] e = new double[env.size()];
        for (int i = 0; i < e.length; i++) e[i] = env.get(i);
        return new Sound(e, e.length * 0.02);
    }

    private static Sound isoSound(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d);
        long[] mdhd = null;
        int[] sizes = null;
        String codec = null;
        int mdat = -1, mdatEnd = -1;
        // walk the boxes, descending into the containers that lead to mdhd, stsd and stsz
        List<int[]> ranges = new ArrayList<>();
        ranges.add(new int[]{0, d.length});
        while (!ranges.isEmpty()) {
            int[] r = ranges.remove(0);
            for (int at = r[0]; at + 8 <= r[1]; ) {
                long len = b.getInt(at) & 0xffffffffL;
                String type = text(d, at + 4, 4);
                int head = 8;
                if (len == 1) {
                    len = b.getLong(at + 8);
                    head = 16;
                } else if (len == 0) {
                    len = r[1] - at;
                }
                if (len < head || at + len > r[1]) break;
                int body = at + head, end = (int) (at + len);
                switch (type) {
                    case "moov": case "trak": case "mdia": case "minf": case "stbl":
                        ranges.add(new int[]{body, end});
                        break;
                    case "mdhd":
                        mdhd = d[body] == 1
                                ? new long[]{b.getInt(body + 20) & 0xffffffffL, b.getLong(body + 24)}
                                : new long[]{b.getInt(body + 12) & 0xffffffffL, b.getInt(body + 16) & 0xffffffffL};
                        break;
                    case "stsd":
                        codec = text(d, body + 12, 4);
                        break;
                    case "stsz": {
                        int fixed = b.getInt(body + 4), count = b.getInt(body + 8);
                        sizes = new int[count];
                        for (int i = 0; i < count; i++) sizes[i] = fixed != 0 ? fixed : b.getInt(body + 12 + 4 * i);
                        break;
                    }
                    case "mdat":
                        mdat = body;
                        mdatEnd = end;
                        break;
                    default:
                        break;
                }
                at = end;
            }
        }
        if ("samr".equals(codec) && mdat >= 0) return amrSound(d, mdat, mdatEnd);
        if (mdhd == null || sizes == null || mdhd[0] == 0) return null;
        double[] env = new double[sizes.length];
        for (int i = 0; i < sizes.length; i++) env[i] = sizes[i];
        double top = max(env);
        for (int i = 0; i < env.length && top > 0; i++) env[i] /= top;
        return new Sound(env, mdhd[1] / (double) mdhd[0]);
    }

    private static String text(byte[] d, int at, int len) {
        return new String(d, at, Math.min(len, d.length - at), StandardCharsets.ISO_8859_1);
    }

    private static double max(double[] a) {
        double m = 0;
        for (double v : a) m = Math.max(m, v);
        return m;
    }

    private static double spread(double[] a) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double v : a) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        return hi - lo;
    }

    /** The envelope scaled to its peak and resampled to n points over its own length. */
    private static double[] stretch(double[] a, int n) {
        double top = max(a);
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double pos = (a.length - 1) * i / (double) (n - 1);
            int k = (int) pos;
            double v = k + 1 < a.length ? a[k] + (a[k + 1] - a[k]) * (pos - k) : a[k];
            out[i] = top > 0 ? v / top : 0;
        }
        return out;
    }

    private static double correlation(double[] a, double[] b) {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }
}
