package com.evletor.ingamemessenger.core.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VoiceTest {

    @Test
    void opusThroughTheVoiceFileKeepsTheSound() throws Exception {
        OpusCodec.Encoder enc = new OpusCodec.Encoder();
        List<byte[]> packets = new ArrayList<>();
        for (int f = 0; f < 25; f++) {
            short[] pcm = new short[OpusCodec.FRAME];
            // This is a 440 Hz sine at peak 8000. The phase counts samples across frames, so the
            // 25 frames join without a jump.
            for (int i = 0; i < pcm.length; i++)
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * OpusCodec.FRAME + i) / OpusCodec.RATE));
            packets.add(enc.encode(pcm));
        }
        byte[] file = VoiceFile.write(packets);
        List<byte[]> back = VoiceFile.read(file);
        assertEquals(packets.size(), back.size());
        // Packets must come back byte for byte, not just decode alike.
        for (int i = 0; i < packets.size(); i++) assertArrayEquals(packets.get(i), back.get(i));

        List<short[]> pcm = OpusCodec.decodeAll(back);
        assertEquals(25, pcm.size());
        pcm.forEach(p -> assertEquals(OpusCodec.FRAME, p.length));
        // An 8000-peak sine has an rms of 5657 (0.173 of full scale); the decoded tail keeps about that.
        float rms = VoiceDsp.rms(pcm.get(20));
        // 0.12 to 0.23 of full scale allows for lossy coding around the 0.173 expected.
        assertTrue(rms > 0.12f && rms < 0.23f, "rms " + rms);

        // A cut file keeps the whole packets before the cut; foreign data reads as nothing.
        assertEquals(packets.size() - 1, VoiceFile.read(Arrays.copyOf(file, file.length - 1)).size());
        assertEquals(List.of(), VoiceFile.read("OggS....".getBytes()));
    }
}
