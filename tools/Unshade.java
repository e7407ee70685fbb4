import java.io.*;
import java.util.zip.*;

/**
 * kotlin-android-extensions.jar is built for kotlin-compiler-embeddable, whose IntelliJ classes
 * are relocated to org.jetbrains.kotlin.com.intellij.  kotlin-maven-plugin runs the unshaded
 * kotlin-compiler, so undo that relocation in every class file's constant pool.
 * Since Kotlin 1.8 the plugin also reports "The Android extensions ... compiler plugin is no longer
 * supported" as an ERROR (and then works normally); that one message is demoted to a WARNING.
 * Usage: java Unshade.java in.jar out.jar      (JDK 11+ single-file launch, no dependencies)
 */
public class Unshade {
    static final String[][] MAP = {
        {"org/jetbrains/kotlin/com/intellij/", "com/intellij/"},
        {"org.jetbrains.kotlin.com.intellij.", "com.intellij."},
    };

    // Kotlin >= 1.8: reportRemovedError() reports CompilerMessageSeverity.ERROR -> make it WARNING
    static final String REMOVAL_ERROR_CLASS =
        "org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar$Companion.class";

    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) b = rewrite(b, e.getName().equals(REMOVAL_ERROR_CLASS));
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }

    static byte[] rewrite(byte[] b, boolean demoteError) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
        DataOutputStream out = new DataOutputStream(bos);
        out.writeInt(in.readInt());                 // magic
        out.writeShort(in.readUnsignedShort());     // minor
        out.writeShort(in.readUnsignedShort());     // major
        int n = in.readUnsignedShort();
        out.writeShort(n);
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: { // CONSTANT_Utf8 (modified UTF-8, same as DataInput.readUTF)
                    String s = in.readUTF();
                    for (String[] m : MAP) s = s.replace(m[0], m[1]);
                    if (demoteError && s.equals("ERROR")) s = "WARNING";
                    out.writeUTF(s);
                    break;
                }
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt()); break;
                case 5: case 6:
                    out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort()); break;
                case 15:
                    out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default:
                    throw new IOException("unknown constant pool tag " + tag);
            }
        }
        in.transferTo(out);                         // rest of the class file is index-based
        return bos.toByteArray();
    }
}
