package ru.dalnoto.myrecipes_microwave.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The two readers of the data archives, on an archive with a long Cyrillic entry between two short ones. */
@RunWith(RobolectricTestRunner.class)
public class DecompressorTest {

    @Test
    public void entriesAreListedThenReadInTurnWithTheirTextWhole() throws Exception {
        // text that compresses badly, so it is read in many chunks, some ending inside a letter
        StringBuilder text = new StringBuilder("[\"");
        Random random = new Random(7);
        for (int i = 0; i < 40000; i++) text.append(random.nextInt(6) == 0 ? ' ' : (char) ('а' + random.nextInt(32)));
        String big = text.append("\"]").toString();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "entries.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : new String[][]{{"_stat_.json", "{}"}, {"tbl_facts.json", big}, {"tbl_menus.json", "[]"}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }

        Decompressor dz = new Decompressor(file.getPath());
        assertEquals(asList("_stat_.json", "tbl_facts.json", "tbl_menus.json"), dz.getFilesList());
        assertEquals("{}", dz.unzip("_stat_.json"));
        assertEquals(big, dz.unzip("tbl_facts.json")); // the entry right after the one read
        assertEquals("[]", dz.unzip("tbl_menus.json"));
        dz.end();
        assertEquals(big, new Decompressor2(file.getPath()).unzip("tbl_facts.json"));
    }
}
