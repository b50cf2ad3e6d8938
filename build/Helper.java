// Build helper run by exec-maven-plugin at generate-sources (single-file Java program, no compile step).
// It does what the Android Gradle plugin would do for this Maven build:
//  1. unzips every AAR that Maven copied, puts its classes.jar (and libs/*.jar) on the main or test class path,
//     jetifying the AARs still built on the old support library;
//  2. links the app's resources with Debian's aapt v1 against framework-res.apk into R.java and a resource APK;
//  3. writes Robolectric's test_config.properties;
//  4. rewrites the kotlin-android-extensions compiler plugin for the unshaded compiler that kotlin-maven-plugin runs.
// Usage: java Helper.java <basedir> <target dir>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Helper {
    /**
     * Set at the start of main, before anything else runs; jetifierTypes and aapt resolve their
     * paths from target.
     */
    static Path base, target;
    /** AARs built on the old support library. */
    static final List<String> JETIFY = List.of("refresh-layout-kernel", "core-0.9.6.0", "ucrop-2.2.0");
    /**
     * Null until the first call of jetifierTypes(), which fills it and serves it from then on.
     */
    static Map<String, String> jetifierTypes;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path tools = target.resolve("build-tools");
        // AAR file names under aar-main; an AAR that is present in aar-all but absent here has its
        // classes sent to test-classes.
        Set<String> mainAars = names(target.resolve("aar-main"));
        Path unpacked = target.resolve("aar");
        List<Path> resDirs = new ArrayList<>();
        Set<String> rPackages = new TreeSet<>();
        // Always in the extra packages, so aapt writes an R class for this package as well as for
        // the app's own.
        rPackages.add("galretor.core");
        // list() returns sorted paths, so the -S order passed to aapt is the same on every run.
        for (Path aar : list(target.resolve("aar-all"))) {
            // "ucrop-2.2.0.aar" becomes "ucrop-2.2.0", which then matches its JETIFY entry by
            // prefix.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            boolean jetify = JETIFY.stream().anyMatch(name::startsWith);
            // An existing unpacked directory is reused as it is, so a changed AAR with the same
            // name is not read again until that directory is removed.
            if (!Files.isDirectory(dir)) {
                unzip(Files.readAllBytes(aar), dir, jetify ? Helper::jetifyText : null);
            }
            // Decided per AAR; classes from every jar of one AAR go to the same tree.
            Path classes = target.resolve(mainAars.contains(name + ".aar") ? "classes" : "test-classes");
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // The libs jars come first and classes.jar last, so where names collide the
            // classes.jar entries win; a missing libs folder gives an empty list.
            List<Path> jars = new ArrayList<>(list(dir.resolve("libs")));
            jars.add(dir.resolve("classes.jar"));
            boolean usesR = false;
            for (Path jar : jars) {
                // classes.jar can be absent, so only existing jars are read; the result is ORed,
                // so one jar that refers to R is enough.
                if (Files.exists(jar)) usesR |= extractClasses(jar, classes, jetify, pkg);
            }
            Path res = dir.resolve("res");
            // An empty res folder is skipped, so it is never passed to aapt.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                resDirs.add(res);
                // The package gets an R class only if the library's code refers to its own R, it
                // has resources and its manifest names a package.
                if (usesR && pkg != null) rPackages.add(pkg);
            }
        }
        // Runs after the loop because it needs every library res folder and package.
        aapt(resDirs, rPackages);
        rewriteKotlinAndroidExtensions(tools, target.resolve("build/kae.jar"));
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list instead of an exception.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="…" attribute in the raw text; a file without one gives null.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Unzips an archive; text files (xml) pass through the given rewrite. */
    static void unzip(byte[] zip, Path dir, Function<String, String> xmlRewrite) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Resolved against the unpack folder; a folder entry writes nothing, because its
                // files create their parents.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // Reads only the current entry's bytes.
                byte[] data = in.readAllBytes();
                if (xmlRewrite != null && e.getName().endsWith(".xml")) {
                    // Only entries whose names end in .xml are decoded as UTF-8, rewritten and
                    // encoded again; every other entry is written unchanged.
                    data = xmlRewrite.apply(new String(data, "UTF-8")).getBytes("UTF-8");
                }
                Files.write(out, data);
            }
        }
    }

    /** Extracts the .class files of a jar; returns whether any of them refers to the library's own R. */
    static boolean extractClasses(Path jar, Path classes, boolean jetify, String pkg) throws IOException {
        // For package a.b the marker is the bytes of "a/b/R$", which appear in class constants
        // such as a/b/R$id.
        byte[] rRef = pkg == null ? null : (pkg.replace('.', '/') + "/R$").getBytes("UTF-8");
        boolean usesR = false;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                boolean module = e.getName().endsWith(".kotlin_module");
                // && binds tighter than ||, so it keeps any .kotlin_module entry and any .class
                // entry outside META-INF; META-INF/versions/9/module-info.class is skipped.
                if (e.isDirectory() || !(module || e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/"))) continue;
                byte[] data = in.readAllBytes();
                // The R search runs on the bytes after rewriting, that is, on what is written out.
                if (jetify) data = rewriteClass(data, Helper::jetifyName);
                // A plain byte search finds the marker because ASCII text has the same bytes in a
                // class file's modified UTF-8; scanning stops once a match is found.
                if (rRef != null && !usesR && indexOf(data, rRef) >= 0) usesR = true;
                // Entry paths are kept, so a later jar overwrites an earlier one's file of the
                // same name.
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
        }
        return usesR;
    }

    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            // Naive search giving the first offset; if part is longer than data the loop never
            // runs and the result is -1.
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Rewrites every UTF8 constant of a class file through the given mapping. */
    static byte[] rewriteClass(byte[] data, Function<String, String> map) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic number.
        out.writeInt(in.readInt());
        // Minor and major version, copied unchanged.
        out.writeInt(in.readInt());
        // The count is one more than the number of entries, because indices start at 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // readUTF and writeUTF use the same length-prefixed modified UTF-8 as class-file
                // Utf8 constants, so the round trip is exact; a mapped string over 65535 encoded
                // bytes throws.
                case 1: out.writeUTF(map.apply(in.readUTF())); break;
                // Long and Double constants take two pool slots, hence the extra i++.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                // Four-byte bodies: Integer, Float, the three member references, NameAndType,
                // Dynamic and InvokeDynamic.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                // MethodHandle: a kind byte followed by a two-byte reference index.
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                // Two-byte bodies: Class, String, MethodType, Module and Package.
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                // An unknown tag has a length that cannot be known, so the rest of the pool cannot
                // be parsed.
                default: throw new IOException("constant tag " + tag);
            }
        }
        // Fields, methods and attributes point into the pool by index; the entry count and order
        // are kept, so the rest is copied as is.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    static final Pattern SUPPORT_TYPE = Pattern.compile("android/(support|arch)/[A-Za-z0-9_/]+");

    static String jetifyName(String s) {
        // Quick exit for the many constants that name no support type.
        if (!s.contains("android/support/") && !s.contains("android/arch/")) return s;
        // In "Landroid/support/v4/app/Fragment;" the match stops at ';' and takes the type name
        // alone; '$' also ends it, so for inner classes only the outer name is looked up and
        // "$Inner" is kept.
        Matcher m = SUPPORT_TYPE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String mapped = jetifierTypes().get(m.group());
            // Names with no entry are kept; quoteReplacement stops a '$' in a name from being read
            // as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(mapped != null ? mapped : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static final Pattern SUPPORT_CLASS = Pattern.compile("android\\.(support|arch)\\.[A-Za-z0-9_.]+");

    static String jetifyText(String s) {
        Matcher m = SUPPORT_CLASS.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // XML uses dotted names, so each match is looked up in slash form and the mapped name
            // is turned back into dots.
            String mapped = jetifierTypes().get(m.group().replace('.', '/'));
            m.appendReplacement(sb, Matcher.quoteReplacement(mapped != null ? mapped.replace('/', '.') : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The type table ("map" → "types") of jetifier-core's default configuration. */
    static Map<String, String> jetifierTypes() {
        if (jetifierTypes != null) return jetifierTypes;
        try {
            // The first jar in sorted order whose name starts with jetifier-core; if there is
            // none, orElseThrow fails the build.
            Path jar = list(target.resolve("build-tools")).stream()
                    .filter(p -> p.getFileName().toString().startsWith("jetifier-core")).findFirst().orElseThrow();
            String config;
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                config = new String(zip.getInputStream(zip.getEntry("default.generated.config")).readAllBytes(), "UTF-8");
            }
            // Cuts the text down to the type table, assuming "proGuardMap" follows "map"; if
            // either key is missing, substring throws.
            config = config.substring(config.indexOf("\"map\": {"), config.indexOf("\"proGuardMap\""));
            jetifierTypes = new HashMap<>();
            // Only pairs whose key starts with android/ are kept.
            Matcher m = Pattern.compile("\"(android/[^\"]+)\": \"([^\"]+)\"").matcher(config);
            while (m.find()) jetifierTypes.put(m.group(1), m.group(2));
            return jetifierTypes;
        } catch (IOException e) {
            // Wrapped because the callers are used as Function values, which cannot throw checked
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }

    static void aapt(List<Path> libraryRes, Set<String> packages) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("galretor.ap_");
        // Written on every run, even when aapt itself is skipped below.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=galretor.app\n");
        // Only files under src/main count, so a change in a library's res folder alone does not
        // relink.
        if (Files.exists(apk) && newest(base.resolve("src/main")) < Files.getLastModifiedTime(apk).toMillis()) {
            return; // resources unchanged: R and the .ap_ stand
        }
        // -f overwrites the outputs, -m writes R.java under package folders in -J, and
        // --auto-add-overlay lets overlays add new resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        // Each library res folder follows the app's own, in the sorted order of the main loop.
        for (Path res : libraryRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // The TreeSet gives a sorted list without duplicates, joined with colons, as in
        // "a.b:galretor.core".
        cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        // inheritIO sends aapt's output to the Maven log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static long newest(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Paths containing "/java/" are ignored, so editing sources does not relink resources;
            // the walk includes dir itself, so a result is always found.
            return s.filter(p -> !p.toString().contains("/java/")).mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /** kotlin-android-extensions is shaded for the embeddable compiler; map it back to the plain one. */
    static void rewriteKotlinAndroidExtensions(Path tools, Path out) throws IOException {
        // An existing output jar is kept; deleting it forces a rewrite.
        if (Files.exists(out)) return;
        Path jar = list(tools).stream()
                .filter(p -> p.getFileName().toString().startsWith("kotlin-android-extensions")).findFirst().orElseThrow();
        Files.createDirectories(out.getParent());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Every entry is copied, including resources and service files; only .class
                // entries are rewritten.
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Both the slash form used in descriptors and the dotted form used in strings
                    // are mapped, so "org/jetbrains/kotlin/com/intellij/psi/X" becomes
                    // "com/intellij/psi/X".
                    data = rewriteClass(data, s -> s.replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
                            .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij."));
                }
                // A fresh entry holding only the name, so the output uses default compression
                // instead of the sizes and times of the source entry.
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(data);
                zip.closeEntry();
            }
        }
    }
}
