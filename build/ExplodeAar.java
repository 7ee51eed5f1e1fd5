/*
 * Copies the .class entries of the classes.jar inside each listed AAR into the class folder,
 * reading the inner jar as a stream so it is never unpacked to disk. An AAR without a classes.jar
 * is skipped.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: copies the classes of each AAR's classes.jar into a class folder, because Maven puts
 * no AAR on a class path. Arguments: the class folder, then the AARs as one path.
 */
public class ExplodeAar {
    public static void main(String[] args) throws IOException {
        // Fewer than two arguments, or an empty AAR list, ends the step with nothing copied.
        if (args.length < 2 || args[1].isEmpty()) {
            return;
        }
        for (String aar : args[1].split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) {
                    continue;
                }
                try (ZipInputStream in = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                            continue;
                        }
                        Path out = Paths.get(args[0], entry.getName());
                        Files.createDirectories(out.getParent());
                        // The stream stops at the end of the current entry, so only that entry's
                        // bytes are copied. A class found in two AARs keeps the copy from the
                        // later AAR.
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
