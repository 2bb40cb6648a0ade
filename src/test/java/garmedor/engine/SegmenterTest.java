package garmedor.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Segmenter's loader on tiny BSM1 models the test writes (the real u2netp.bsm is not in the tree). */
class SegmenterTest {
    /** BSM1: a 1x1 conv taking the red channel (weights 2,0,0, bias -1), then a sigmoid. */
    static byte[] model(String magic) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes(magic);
        for (int v : new int[]{1, 4, 3, 2, 4, 0, 2}) o.writeInt(v); // version, size, tensors, ops, weights, fp16, out
        o.writeByte(1);
        for (int v : new int[]{0, 1, 0, 1, 1, 1, 0, 0, 0, 3, 0}) o.writeInt(v); // in, out, -, outCh, k, dil, pad, relu, wOff, bOff; no frees
        o.writeByte(7);
        for (int v : new int[]{1, 2, 0}) o.writeInt(v);
        for (float f : new float[]{2, 0, 0, -1}) o.writeFloat(f);
        return b.toByteArray();
    }

    /** Segmenter.get() in a class loader that finds the given model beside the class. */
    static Object[] load(byte[] model) throws Exception {
        Path dir = Files.createTempDirectory("bsm");
        Files.createDirectories(dir.resolve("garmedor/engine"));
        Files.write(dir.resolve("garmedor/engine/u2netp.bsm"), model);
        URL classes = Segmenter.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader l = new URLClassLoader(new URL[]{dir.toUri().toURL(), classes}, ClassLoader.getPlatformClassLoader());
        Class<?> c = l.loadClass("garmedor.engine.Segmenter");
        Method get = c.getDeclaredMethod("get"), error = c.getDeclaredMethod("error");
        get.setAccessible(true);
        error.setAccessible(true);
        return new Object[]{get.invoke(null), error.invoke(null)};
    }

    @Test
    void loadsAndRunsATinyModel() throws Exception {
        Object seg = load(model("BSM1"))[0];
        assertNotNull(seg);
        Method run = seg.getClass().getDeclaredMethod("run", float[].class);
        run.setAccessible(true);
        float[] in = new float[3 * 16];
        in[5] = 1.5f; // red at (1, 1)
        float[] out = (float[]) run.invoke(seg, (Object) in);
        assertEquals(16, out.length);
        assertEquals(1 / (1 + Math.exp(-2.0)), out[5], 1e-5);
        assertEquals(1 / (1 + Math.exp(1.0)), out[0], 1e-5);
    }

    @Test
    void refusesAnotherFormatAndSaysWhy() throws Exception {
        Object[] r = load(model("ONNX"));
        assertNull(r[0]);
        assertTrue(String.valueOf(r[1]).contains("not a BSM1 model"), String.valueOf(r[1]));
        // without the model the AI tools stay hidden
        assertFalse(Engine.aiPhotoAvailable());
        assertTrue(Engine.aiPhotoError().contains("u2netp.bsm"));
    }
}
