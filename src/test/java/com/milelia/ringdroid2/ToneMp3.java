package com.milelia.ringdroid2;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.ByteArrayOutputStream;

/** Test MP3 files: a 440 Hz mono tone after some silence, encoded with the jump3r encoder. */
final class ToneMp3 {
    static byte[] encode(int sampleRate, int kbps, double silentSeconds, double toneSeconds) {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags gf = lame.lame_init();
        gf.num_channels = 1;
        gf.in_samplerate = sampleRate;
        gf.out_samplerate = sampleRate;
        gf.mode = MPEGMode.MONO;
        gf.brate = kbps;
        gf.quality = 7;
        gf.bWriteVbrTag = false;
        id3.id3tag_init(gf);
        gf.write_id3tag_automatic = false;
        lame.lame_init_params(gf);

        int silent = (int) (silentSeconds * sampleRate);
        int total = silent + (int) (toneSeconds * sampleRate);
        int[] pcm = new int[1152];
        byte[] buf = new byte[16384];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < total; pos += pcm.length) {
            int n = Math.min(pcm.length, total - pos);
            for (int i = 0; i < n; i++) {
                int s = pos + i;
                pcm[i] = s < silent ? 0 : (int) (12000 * Math.sin(2 * Math.PI * 440 * s / sampleRate)) << 16;
            }
            out.write(buf, 0, lame.lame_encode_buffer_int(gf, pcm, pcm, n, buf, 0, buf.length));
        }
        out.write(buf, 0, lame.lame_encode_flush(gf, buf, 0, buf.length));
        lame.lame_close(gf);
        return out.toByteArray();
    }
}
