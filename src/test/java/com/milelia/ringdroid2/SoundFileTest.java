/*
 * Tests SoundFile on MP3 bytes that ToneMp3 generates, each written to a temporary file by write
 * and parsed by load. The tests check the parsed sample rate, frame count, gains and byte offsets,
 * including a copy of the same frames placed behind an ID3v2 tag and an Info frame. Two further
 * tests check PlaybackController's segment choice and FileNames.sanitize.
 */
package com.milelia.ringdroid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Frame parsing and writing of SoundFile, the preview's segment rule and safe names. */
public class SoundFileTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names only need to
     * be unique within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * newFile throws IOException if the name already exists in this test's folder, which is why
     * each case in a loop uses its own name.
     */
    private File write(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * The tests below expect create to give null for a non-MP3 name and to throw IOException for
     * bytes it cannot parse.
     */
    private SoundFile load(File f) throws IOException {
        return SoundFile.create(f.getPath(), null);
    }

    @Test
    public void readsMpeg1And2And25FramesWithTheirRatesAndLength() throws IOException {
        // Each case is {sample rate, kbps, samples per frame}: 44100 Hz is MPEG-1 with 1152
        // samples per frame, while 22050 Hz (MPEG-2) and 11025 Hz (MPEG-2.5) use 576.
        int[][] cases = {{44100, 128, 1152}, {22050, 64, 576}, {11025, 32, 576}};
        for (int[] c : cases) {
            SoundFile sf = load(write("t" + c[0] + ".mp3", ToneMp3.encode(c[0], c[1], 0, 2)));
            assertEquals(c[0], sf.getSampleRate());
            assertEquals(c[2], sf.getSamplesPerFrame());
            assertEquals(c[1], sf.getAvgBitrateKbps());
            // For example, 2 s at 44100 Hz is 88200 samples, or about 77 frames of 1152, and 77 ×
            // 1152 / 44100 ≈ 2.01 s; the 0.15 s tolerance leaves room for frames the encoder adds
            // when it flushes.
            double seconds = (double) sf.getNumFrames() * c[2] / c[0];
            assertEquals(2.0, seconds, 0.15);
        }
    }

    @Test
    public void levelFollowsTheSoundAndTagsAreSkipped() throws IOException {
        // One second of silence comes before one second of tone, and a 44100 Hz frame lasts about
        // 26 ms, so frame 5 falls in the silence and frame n − 5 falls in the tone.
        byte[] mp3 = ToneMp3.encode(44100, 128, 1, 1);
        SoundFile sf = load(write("half.mp3", mp3));
        int n = sf.getNumFrames();
        int[] gains = sf.getFrameGains();
        assertTrue(gains[5] < gains[n - 5]);
        // ToneMp3 writes no tag, so frame 0 starts at byte 0.
        assertEquals(0, sf.getSeekableFrameOffset(0));
        assertEquals(mp3.length, sf.getSeekableFrameOffset(n)); // a range may end at the file's end
        assertEquals(-1, sf.getSeekableFrameOffset(n + 1));

        // An ID3v2 tag of 100 bytes (size syncsafe) before an Info frame, then the same frames.
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // The header is "ID3", version 3.0, no flags, then four syncsafe size bytes holding 7 bits
        // each: 0,0,0,100 gives a size of 100. With the 10-byte header, the whole tag is 110
        // bytes.
        tagged.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 100}, 0, 10);
        tagged.write(new byte[100], 0, 100);
        int firstLen = SoundFile.frameLength(mp3, 0);
        byte[] info = java.util.Arrays.copyOf(mp3, firstLen);
        // In an MPEG-1 mono frame, the 17 bytes of side information follow the 4-byte header, and
        // a VBR header tag sits there. Writing "Info" at that point turns this copy of the first
        // frame into an Info frame.
        System.arraycopy("Info".getBytes(), 0, info, 4 + 17, 4);
        tagged.write(info, 0, info.length);
        tagged.write(mp3, 0, mp3.length);
        SoundFile withTag = load(write("tagged.mp3", tagged.toByteArray()));
        assertEquals(n, withTag.getNumFrames());
        // Neither the tag nor the Info frame counts as a frame, so frame 0 is the first real audio
        // frame, at byte 110 + firstLen.
        assertEquals(110 + firstLen, withTag.getSeekableFrameOffset(0));
    }

    @Test
    public void writesTheChosenFramesOneRangeAfterTheOther() throws IOException {
        byte[] mp3 = ToneMp3.encode(44100, 128, 0, 2);
        SoundFile sf = load(write("in.mp3", mp3));
        int n = sf.getNumFrames();
        File out = tmp.newFile("out.mp3");
        sf.writeFileWithoutMiddle(out, 0, 10, n - 5, 50);
        byte[] written = Files.readAllBytes(out.toPath());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected output is frames 0 to 9, then frame n − 5 through the end of the file, byte
        // for byte, which makes 10 + 5 = 15 frames when it is reloaded.
        expected.write(mp3, 0, sf.getSeekableFrameOffset(10));
        expected.write(mp3, sf.getSeekableFrameOffset(n - 5), mp3.length - sf.getSeekableFrameOffset(n - 5));
        assertArrayEquals(expected.toByteArray(), written);
        assertEquals(15, load(out).getNumFrames());
    }

    @Test
    public void otherTypesGiveNullDamagedFilesThrowEmptyFilesHoldNoFrames() throws IOException {
        // A .txt name gives null, text under an .mp3 name throws, and an empty .mp3 is not an
        // error but holds zero frames.
        assertNull(load(write("a.txt", new byte[]{1, 2, 3})));
        try {
            load(write("bad.mp3", "this is not audio at all".getBytes()));
            fail();
        } catch (IOException expected) {
        }
        assertEquals(0, load(write("empty.mp3", new byte[0])).getNumFrames());
    }

    @Test
    public void seekLandsInTheRightPartOfATwoPartPreview() {
        PlaybackController c = new PlaybackController();
        // With the offset at 5000, positions below it give segment 1 and positions from 5000 on
        // give 2. Once the second part is set, the same boundary gives 0 and 1 instead.
        c.setOffset(5000);
        assertEquals(1, c.getSegment(1000));
        assertEquals(2, c.getSegment(5000));
        c.setSecondPart(true);
        assertEquals(0, c.getSegment(4999));
        assertEquals(1, c.getSegment(6000));
    }

    @Test
    public void sanitizedNamesHoldNoPathOrReservedCharacters() {
        // Outer spaces are trimmed, each of '/', ':', '*' and '?' becomes '_', and the inner space
        // is kept; the leading dots of "..hidden" are removed.
        assertEquals("a_b_c__ d", FileNames.sanitize(" a/b:c*? d "));
        assertEquals("hidden", FileNames.sanitize("..hidden"));
    }
}
