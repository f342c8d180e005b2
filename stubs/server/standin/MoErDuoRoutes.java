/*
 * Part of the stand-in server (see StandInServer): the "磨耳朵" audio player's calls
 * (network/MoErDuoService): the play lists, each user's "我喜欢的" favourites list and listening
 * history. The lists and songs come from moerduo.json; at start their media are made here and put
 * among the server's files: a PNG icon per list and cover per song, a short WAV of the song's
 * melody (sine tones) and an .lrc whose line times follow the notes of that melody.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class MoErDuoRoutes {

    /** A play list as the app reads it (bean PlayList); type 1 is the favourites list. */
    static final class PlayList {
        int playListId;
        String name;
        String icon;
        int musicCount;
        int type;
    }

    /** A song as the app reads it (bean Music); isFavorite is the caller's. */
    static final class Music {
        int musicId;
        String name;
        String cover;
        String file;
        String lyricFile;
        int isFavorite;
    }

    /** A day of the listening history (bean GetHistoryMusicListReturnInfo). */
    static final class HistoryDay {
        String createTime;
        List<Music> historyRecordList = new ArrayList<>();
    }

    /** What moerduo.json holds. */
    static final class Seed {
        SeedList favoriteList;
        List<SeedList> playLists = new ArrayList<>();
        List<SeedMusic> musics = new ArrayList<>();
        /** Favourite musicIds by userId, newest first. */
        Map<String, List<Integer>> favorites = new HashMap<>();
        int beatMillis;
        int sampleRate;
    }

    static final class SeedList {
        int playListId;
        String name;
        String color;
        boolean inHome;
        List<Integer> musicIds = new ArrayList<>();
    }

    static final class SeedMusic {
        int musicId;
        String name;
        String color;
        List<Line> lines = new ArrayList<>();
    }

    /** A lyric line and the notes sung on it ("C4 D#4 R": one beat each, R a rest). */
    static final class Line {
        String text;
        String notes;
    }

    /** One song heard, and the day it was heard. */
    static final class Play {
        int musicId;
        String day;
    }

    private final StandInServer s;
    private final Store db;
    private Seed seed;
    private final Map<Integer, SeedMusic> musics = new LinkedHashMap<>();
    private final Map<String, List<Integer>> favorites = new HashMap<>();
    /** Each user's plays, newest first. */
    private final Map<String, List<Play>> history = new HashMap<>();

    MoErDuoRoutes(StandInServer s) {
        this.s = s;
        this.db = s.store;
    }

    void register() {
        s.onReset(() -> {
            synchronized (db) {
                seed = StandInServer.seed("moerduo.json", Seed.class);
                musics.clear();
                for (SeedMusic m : seed.musics) musics.put(m.musicId, m);
                favorites.clear();
                for (Map.Entry<String, List<Integer>> e : seed.favorites.entrySet())
                    favorites.put(e.getKey(), new ArrayList<>(e.getValue()));
                history.clear();
            }
        });
        makeMedia();
        s.route("moErDuo/getAllPlayList", r -> playLists(r.optUser(), false));
        s.route("moErDuo/getPlayListInHome", r -> playLists(r.optUser(), true));
        s.route("moErDuo/getMusicInPlayList", r -> {
            int id = r.needInt("playListId");
            List<Integer> ids;
            Store.User u;
            if (id == seed.favoriteList.playListId) {
                u = r.user();
                ids = favoritesOf(u);
            } else {
                u = r.optUser();
                SeedList list = list(id);
                if (list == null) throw new StandInServer.ApiError("播放列表不存在");
                ids = list.musicIds;
            }
            // an empty list would leave the player nothing to play
            if (ids.isEmpty()) throw new StandInServer.ApiError(7, "无数据");
            List<Music> out = new ArrayList<>();
            for (int musicId : ids) out.add(music(musics.get(musicId), u));
            return out;
        });
        s.route("moErDuo/playMusic", r -> {
            Store.User u = r.user();
            int musicId = existing(r.needInt("musicId"));
            List<Play> plays = history.computeIfAbsent(u.userId, k -> new ArrayList<>());
            String today = LocalDate.now().toString();
            // a song heard again today moves to the top of today
            plays.removeIf(p -> p.musicId == musicId && p.day.equals(today));
            Play p = new Play();
            p.musicId = musicId;
            p.day = today;
            plays.add(0, p);
            return null;
        });
        s.route("moErDuo/getHistoryMusicList", r -> {
            Store.User u = r.user();
            List<Play> plays = history.get(u.userId);
            if (plays == null || plays.isEmpty()) throw new StandInServer.ApiError(7, "无数据");
            List<HistoryDay> days = new ArrayList<>();
            for (Play p : plays) {
                HistoryDay day = days.isEmpty() ? null : days.get(days.size() - 1);
                if (day == null || !day.createTime.equals(p.day)) {
                    day = new HistoryDay();
                    day.createTime = p.day;
                    days.add(day);
                }
                day.historyRecordList.add(music(musics.get(p.musicId), u));
            }
            return days;
        });
        s.route("moErDuo/isMusicFavorited", r -> {
            Store.User u = r.user();
            int musicId = existing(r.needInt("musicId"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("isFavorited", favoritesOf(u).contains(musicId) ? 1 : 0);
            return data;
        });
        s.route("moErDuo/favoriteMusic", r -> {
            Store.User u = r.user();
            Integer musicId = existing(r.needInt("musicId"));
            List<Integer> ids = favoritesOf(u);
            if (ids.remove(musicId)) return 0;
            ids.add(0, musicId);
            return 1;
        });
    }

    private List<Integer> favoritesOf(Store.User u) {
        return favorites.computeIfAbsent(u.userId, k -> new ArrayList<>());
    }

    private SeedList list(int playListId) {
        for (SeedList l : seed.playLists) if (l.playListId == playListId) return l;
        return null;
    }

    private int existing(int musicId) {
        if (!musics.containsKey(musicId)) throw new StandInServer.ApiError("歌曲不存在");
        return musicId;
    }

    /** The server's lists (those of the home tab only, if asked), then the caller's favourites list. */
    private List<PlayList> playLists(Store.User u, boolean home) {
        List<PlayList> out = new ArrayList<>();
        for (SeedList l : seed.playLists) {
            if (home && !l.inHome) continue;
            out.add(playList(l, 0, l.musicIds.size()));
        }
        out.add(playList(seed.favoriteList, 1, u == null ? 0 : favoritesOf(u).size()));
        return out;
    }

    private PlayList playList(SeedList l, int type, int count) {
        PlayList p = new PlayList();
        p.playListId = l.playListId;
        p.name = l.name;
        p.icon = s.fileUrl(iconPath(l.playListId));
        p.musicCount = count;
        p.type = type;
        return p;
    }

    private Music music(SeedMusic m, Store.User u) {
        Music out = new Music();
        out.musicId = m.musicId;
        out.name = m.name;
        out.cover = s.fileUrl("moerduo/cover/" + m.musicId + ".png");
        out.file = s.fileUrl("moerduo/music/" + m.musicId + ".wav");
        out.lyricFile = s.fileUrl("moerduo/lyric/" + m.musicId + ".lrc");
        out.isFavorite = u != null && favoritesOf(u).contains(m.musicId) ? 1 : 0;
        return out;
    }

    private static String iconPath(int playListId) {
        return "moerduo/icon/" + playListId + ".png";
    }

    // ---- media ----

    private void makeMedia() {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        s.files.put(iconPath(seed.favoriteList.playListId), png(160, seed.favoriteList.color));
        for (SeedList l : seed.playLists) s.files.put(iconPath(l.playListId), png(160, l.color));
        for (SeedMusic m : seed.musics) {
            s.files.put("moerduo/cover/" + m.musicId + ".png", png(240, m.color));
            StringBuilder lrc = new StringBuilder("[ti:" + m.name + "]\n");
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            long at = 0;
            for (Line line : m.lines) {
                lrc.append(String.format("[%02d:%02d.%02d]%s\n", at / 60000, at / 1000 % 60, at / 10 % 100, line.text));
                for (String note : line.notes.trim().split("\\s+")) {
                    tone(pcm, frequency(note), seed.beatMillis);
                    at += seed.beatMillis;
                }
            }
            s.files.put("moerduo/music/" + m.musicId + ".wav", wav(pcm.toByteArray()));
            s.files.put("moerduo/lyric/" + m.musicId + ".lrc", lrc.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A square in the given colour with a light disc and a dark note on it. */
    private static byte[] png(int size, String color) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = Color.decode(color);
        g.setColor(c);
        g.fillRect(0, 0, size, size);
        g.setColor(c.brighter().brighter());
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.setColor(c.darker().darker());
        g.fillOval(size * 3 / 8, size * 9 / 16, size / 5, size / 7);
        g.fillRect(size * 3 / 8 + size / 5 - size / 32, size / 4, size / 32, size * 3 / 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** "A4" is 440 Hz, "C#5" a semitone above C5; "R" is a rest (0). */
    private static double frequency(String note) {
        if (note.equals("R")) return 0;
        int semitone = "C D EF G A B".indexOf(note.charAt(0));
        int i = 1;
        if (note.charAt(1) == '#') {
            semitone++;
            i++;
        }
        int midi = (Integer.parseInt(note.substring(i)) + 1) * 12 + semitone;
        return 440 * Math.pow(2, (midi - 69) / 12.0);
    }

    /** One note as 8-bit unsigned mono samples, fading in and out so notes don't click. */
    private void tone(ByteArrayOutputStream pcm, double hz, int millis) {
        int n = seed.sampleRate * millis / 1000;
        int fade = seed.sampleRate / 100;
        for (int i = 0; i < n; i++) {
            double envelope = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
            double v = hz == 0 ? 0 : Math.sin(2 * Math.PI * hz * i / seed.sampleRate) * 90 * envelope;
            pcm.write(128 + (int) Math.round(v));
        }
    }

    /** PCM samples in a RIFF/WAVE file (format 1, mono, 8 bits). */
    private byte[] wav(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        ascii(out, "RIFF");
        int32(out, 36 + pcm.length);
        ascii(out, "WAVE");
        ascii(out, "fmt ");
        int32(out, 16);
        int16(out, 1);
        int16(out, 1);
        int32(out, seed.sampleRate);
        int32(out, seed.sampleRate);
        int16(out, 1);
        int16(out, 8);
        ascii(out, "data");
        int32(out, pcm.length);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        int16(out, v & 0xffff);
        int16(out, v >>> 16);
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
