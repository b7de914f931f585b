// Build step run by Maven (exec-maven-plugin, generate-sources): there is no Android SDK or Gradle
// here, so this unpacks the AAR libraries, lets Debian's aapt v1 link the resources and writes the
// R classes and Robolectric's test_config.properties. Usage: java build/Prepare.java <project dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main sets base and target from its argument before anything else runs; upToDate and every path
 * below read them.
 */
public class Prepare {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path gen = target.resolve("generated-sources/r");
        // Checked before any deletion, so a run with nothing newer keeps the earlier unpacked
        // libraries, R files and resource package.
        if (upToDate()) return;
        // Rebuilt from scratch so a library dropped from the dependencies leaves no stale classes,
        // resources or R.java.
        deleteTree(aars);
        deleteTree(gen);
        Files.createDirectories(gen);
        // Only AARs in aar/test are unpacked; whether the same file name sits in aar/main decides
        // if its classes go to classes or test-classes and if its resources and R are used.
        Set<String> mainNames = names(target.resolve("aar/main"));
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> rTxtByPackage = new TreeMap<>();
        for (Path aar : list(target.resolve("aar/test"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aars.resolve(name);
            unzip(aar, dir);
            Path classes = target.resolve(mainNames.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            // list gives an empty list when libs is absent; the jars expand in sorted order, a
            // later entry replacing an earlier one at the same path.
            jars.addAll(list(dir.resolve("libs")));
            for (Path jar : jars) unzip(jar, classes);
            // Test-only AARs stop here, with their classes on the test classpath but no linked
            // resources and no R.
            if (!mainNames.contains(aar.getFileName().toString())) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixValues(res);
                resDirs.add(res);
            }
            Path rTxt = dir.resolve("R.txt");
            // An empty R.txt means the library declares no resources, so no R is written for it.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                // The first package attribute in the library manifest names its R; with no match
                // there is none, and two libraries with one package keep the later in sorted
                // order.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) rTxtByPackage.put(m.group(1), rTxt);
            }
        }
        List<Path> appRes = new ArrayList<>(List.of(base.resolve("src/main/res")));
        if (Files.isDirectory(base.resolve("stubs/fontawesome/res"))) appRes.add(base.resolve("stubs/fontawesome/res"));
        Path ids = target.resolve("ids-res");
        writeIds(ids, Stream.concat(appRes.stream(), resDirs.stream()).collect(Collectors.toList()));

        // -m with -J writes R.java into package folders, --auto-add-overlay lets later -S folders
        // add resources, --no-crunch skips PNG processing and -I resolves android: references
        // against the framework jar.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", target.resolve("aapt/android-framework.jar").toString()));
        // aapt lets the first -S folder that defines a resource win, so app resources take
        // precedence over the generated ids and over library resources.
        for (Path r : appRes) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.add("-S"); cmd.add(ids.toString());
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // --output-text-symbols writes target/R.txt, which is parsed below; -F writes the package
        // that upToDate dates and the properties file names.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts the build before any library R is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // Limit 4 keeps an array value whole: the line int[] styleable Foo { 0x1, 0x2 } gives
            // key int[] styleable Foo and value { 0x1, 0x2 }.
            String[] f = line.split(" ", 4);
            values.put(f[0] + " " + f[1] + " " + f[2], f[3]);
        }
        for (Map.Entry<String, Path> e : rTxtByPackage.entrySet()) {
            // aapt's -J output already holds the app's own R.
            if (e.getKey().equals("com.jalvevan.amplia")) continue;
            writeR(gen, e.getKey(), e.getValue(), values);
        }

        // Robolectric reads this resource from the test classpath to find the manifest, the
        // resource package and the app package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.jalvevan.amplia\n");
    }

    /** True when the resource package is newer than the pom, the manifest, this program and every resource. */
    static boolean upToDate() throws IOException {
        Path apk = target.resolve("resources.ap_");
        if (!Files.exists(apk) || !Files.exists(target.resolve("test-classes/com/android/tools/test_config.properties"))) return false;
        long built = Files.getLastModifiedTime(apk).toMillis();
        List<Path> inputs = new ArrayList<>(List.of(base.resolve("pom.xml"), base.resolve("build/Prepare.java")));
        // Walking the manifest yields just that file; walking a folder yields the folder too,
        // whose time changes when a file in it is added or removed.
        for (String dir : List.of("src/main/res", "src/main/AndroidManifest.xml", "stubs/fontawesome/res"))
            try (Stream<Path> s = Files.walk(base.resolve(dir))) { s.forEach(inputs::add); }
        for (Path p : inputs) if (Files.getLastModifiedTime(p).toMillis() > built) return false;
        return true;
    }

    /** Rewrites the aapt2-only syntax in a library's values files into what aapt v1 reads. */
    static void fixValues(Path res) throws IOException {
        // Macros are gathered from every XML file first, so a reference in one file resolves
        // against a definition in another.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // A macro body is plain text without tags; trailing whitespace is eaten so removing a
        // definition leaves no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String out = text;
            // Only files under values folders, qualified ones such as values-v21 included, get
            // their declarations rewritten; other folders get only macro substitution.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                out = macro.matcher(out).replaceAll("");
                out = out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                out = out.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Redeclared android: attributes lose their format, whether it stands after or
                // before the name.
                out = out.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]+\"", "$1")
                        .replaceAll("<attr format=\"[^\"]+\"\\s+(name=\"android:)", "<attr $1");
                // For example <dimen name="w">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="w">50%</item>.
                out = out.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            }
            // A reference is replaced only where a quote or < ends it, so the macro a leaves
            // @macro/ab alone.
            for (Map.Entry<String, String> e : macros.entrySet())
                out = out.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            if (!out.equals(text)) Files.writeString(f, out);
        }
    }

    /** Declares every id that any resource names, so that no @id reference comes before its declaration. */
    static void writeIds(Path dir, List<Path> resDirs) throws IOException {
        Set<String> names = new TreeSet<>();
        // Both @id/x and @+id/x count, so ids that layouts create with @+id are declared here as
        // well.
        Pattern ref = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = ref.matcher(Files.readString(f));
                    while (m.find()) names.add(m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String n : names) sb.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        sb.append("</resources>\n");
        Files.createDirectories(dir.resolve("values"));
        Files.writeString(dir.resolve("values/ids.xml"), sb.toString());
    }

    /** A library's R: just the names in its R.txt, with the values the app's resources were given. */
    static void writeR(Path gen, String pkg, Path rTxt, Map<String, String> values) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 3) continue;
            String value = values.get(f[0] + " " + f[1] + " " + f[2]);
            // Names missing from the app's R.txt are dropped; the rest take the values the app's
            // link assigned.
            if (value == null) continue;
            String javaType = f[0].equals("int[]") ? "int[]" : "int";
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ").append(javaType)
                    .append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        sb.append("}\n");
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(x -> x.getFileName().toString()).collect(Collectors.toSet());
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list; sorting keeps the unpack order, and so which
        // duplicate wins, the same on each run.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalising first means an entry such as ../x resolves outside dir and is
                // skipped.
                Path out = dir.resolve(e.getName()).normalize();
                // && binds tighter than ||: META-INF entries are skipped except .kotlin_module
                // files, which the Kotlin compiler reads to find top-level declarations.
                if (!out.startsWith(dir) || e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes each entry before its parent folder, since Files.delete fails
            // on a non-empty folder.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
