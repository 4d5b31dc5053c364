// Rewrites a pre-AndroidX jar's classes to AndroidX names, as Jetifier does: Remap in.jar outDir
import java.nio.file.*;
import java.util.zip.*;
import jdk.internal.org.objectweb.asm.*;
import jdk.internal.org.objectweb.asm.commons.*;

/**
 * Renames by substring on internal names, each replace working on the previous one's result, e.g.
 * android/support/v7/app/AppCompatActivity becomes androidx/appcompat/app/AppCompatActivity.
 */
public class Remap {
    public static void main(String[] args) throws Exception {
        Remapper names = new Remapper() {
            @Override public String map(String name) {
                return name.replace("android/support/v4/app/", "androidx/fragment/app/")
                    .replace("android/support/v7/app/", "androidx/appcompat/app/")
                    .replace("android/support/annotation/", "androidx/annotation/");
            }
        };
        ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(args[0])));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (!e.getName().endsWith(".class")) continue;
            // Flags 0 copy the reader's max stack and frames instead of recomputing them, which
            // would need the classes loaded; the remapper renames the types inside those frames.
            ClassWriter out = new ClassWriter(0);
            new ClassReader(in.readAllBytes()).accept(new ClassRemapper(out, names), 0);
            // Output keeps the entry's own path, e.g. android/support/v4/app/Fragment.class, not
            // the renamed class's path.
            Path p = Paths.get(args[1], e.getName());
            Files.createDirectories(p.getParent());
            Files.write(p, out.toByteArray());
        }
    }
}
