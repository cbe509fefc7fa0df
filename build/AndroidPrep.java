// The Android part of the Maven build, run by exec-maven-plugin before kotlinc (a single-file Java program):
// lays out the sources that are in the build, unpacks the AARs onto the class paths, builds the content
// database asset, runs Debian's aapt over the app's and the AARs' resources, and compiles the native rules library.
// Usage: java build/AndroidPrep.java <basedir> <target> <framework-res.apk> <main sources kept out> <test sources kept out>
// (paths under src/main/java/xyz/brinotro/ouimot, or under src/test/kotlin/xyz/brinotro/ouimot and stubs/kotlin/xyz/brinotro/ouimot
// for tests; a folder ends in /)
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Holds the two absolute roots that main sets before anything else; every helper resolves paths
 * against base or target, so no helper can run before main assigns them.
 */
public class AndroidPrep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        String framework = args[2];
        // Runs first, since link reads base and target and clears each mirror only through fresh.
        linkSources(words(args, 3), words(args, 4));
        List<Path> mainAars = list(target.resolve("aars/files-main"));
        // files-all holds every AAR and files-main only the main ones, so an AAR is matched by
        // file name to decide whether its classes go into classes or test-classes.
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> allAars = list(target.resolve("aars/files-all"));
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>(), manifests = new ArrayList<>();
        for (Path aar : allAars) {
            // Strips only a trailing .aar, so foo.aar unpacks into aars/x/foo.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aars/x/" + name);
            unzip(aar, dir);
            Path classes = target.resolve(mainNames.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            jars.addAll(list(dir.resolve("libs")));
            // Jars are unpacked over the class folder in sorted order with REPLACE_EXISTING, so a
            // later jar overwrites an entry of the same name from an earlier one.
            for (Path jar : jars) unzip(jar, classes);
            Path res = dir.resolve("res");
            // An empty res folder is skipped, so aapt gets no -S for it.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                Path copy = target.resolve("aars/res/" + name + "/res");
                copyRes(res, copy);
                resDirs.add(copy.toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their package; packageOf gives an empty string
            // when the manifest has no package attribute.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(packageOf(dir.resolve("AndroidManifest.xml")));
            if (Files.exists(dir.resolve("AndroidManifest.xml"))) manifests.add(Files.readString(dir.resolve("AndroidManifest.xml")));
        }
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        Path sql = base.resolve("src/main/sql/content.sql");
        if (Files.exists(sql)) {
            // The database is removed first so sqlite3 runs the script against a new file rather
            // than an existing one.
            Files.deleteIfExists(assets.resolve("content.sqlite"));
            // The input file set here survives run, which replaces only the default PIPE.
            run(new ProcessBuilder("sqlite3", assets.resolve("content.sqlite").toString())
                .redirectInput(sql.toFile()));
        }
        Path merged = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        Files.writeString(merged, mergeManifest(Files.readString(base.resolve("src/main/AndroidManifest.xml")), manifests));
        Path gen = target.resolve("generated-sources/aapt");
        // Cleared so R.java files from an earlier run, including the app's removed below, do not
        // linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        // The app's res is the first -S; the AARs' copies follow in sorted order, and
        // --auto-add-overlay lets them add resources the app does not define.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-M", merged.toString(), "-I", framework,
            "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { aapt.add("-S"); aapt.add(r); }
        // The TreeSet sorts the packages and drops duplicates before they are joined with colons;
        // --non-constant-id emits plain int fields, which the patterns in restoreLStar allow for.
        aapt.addAll(List.of("-A", assets.toString(), "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
            "--extra-packages", String.join(":", new TreeSet<>(packages)), "-J", gen.toString(),
            "-F", target.resolve("app.ap_").toString()));
        run(new ProcessBuilder(aapt));
        // The app's R is the given src/main/java/.../app/R.java (its ids are pinned in res/values/public.xml).
        Files.deleteIfExists(gen.resolve("xyz/brinotro/ouimot/app/R.java"));
        try (Stream<Path> s = Files.walk(gen)) {
            // Runs on every R.java left after the app's own is deleted.
            for (Path r : s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) restoreLStar(r);
        }
        Path nat = target.resolve("native");
        Files.createDirectories(nat);
        String jdk = System.getProperty("java.home");
        // JNI headers are taken from the running JDK's include folders.
        run(new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
            "-o", nat.resolve("libouimot_rules.so").toString(), base.resolve("src/main/c/ouimot_rules.c").toString(),
            "-lduktape", "-lm"));
    }

    /** kotlin-src mirrors src/main/java, kotlin-test-src src/test/kotlin and stubs/kotlin, through links, less the files kept out. */
    static void linkSources(Set<String> excluded, Set<String> testsExcluded) throws IOException {
        link(base.resolve("src/main/java"), target.resolve("kotlin-src"), excluded, true);
        link(base.resolve("src/test/kotlin"), target.resolve("kotlin-test-src"), testsExcluded, true);
        // Runs after the test link because fresh is false here: stubs are added into the same
        // kotlin-test-src, and a stub whose relative path matches a test file makes
        // createSymbolicLink throw.
        link(base.resolve("stubs/kotlin"), target.resolve("kotlin-test-src"), testsExcluded, false);
    }

    /**
     * Links every regular file under src into the same relative place under out; exclusions are
     * matched against the path relative to the xyz/brinotro/ouimot package, either exactly or, for
     * an entry ending in /, as a prefix.
     */
    static void link(Path src, Path out, Set<String> excluded, boolean fresh) throws IOException {
        if (fresh) deleteTree(out);
        if (!Files.isDirectory(src)) return;
        Path pkg = src.resolve("xyz/brinotro/ouimot");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = pkg.relativize(p).toString();
                // With excluded {"app/R.java", "data/"}, app/R.java and everything under data/ are
                // skipped; a file outside the package relativizes to a path starting with .. and
                // never matches.
                if (excluded.contains(rel) || excluded.stream().anyMatch(e -> e.endsWith("/") && rel.startsWith(e))) continue;
                Path link = out.resolve(src.relativize(p).toString());
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, p);
            }
        }
    }

    /**
     * Splits one argument on runs of whitespace and drops empty pieces; a missing or blank
     * argument gives an empty set, so "a.kt  b/" becomes {a.kt, b/}.
     */
    static Set<String> words(String[] args, int i) {
        return Arrays.stream(args.length > i ? args[i].split("\\s+") : new String[0]).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * The id that restoreLStar adds to ColorStateListItem for android:lStar.
     */
    static final int LSTAR = 0x01010647;

    /**
     * Copies the AAR's res and rewrites its XML files, writing a file back only when a replacement
     * changed it.
     */
    static void copyRes(Path from, Path to) throws IOException {
        copyTree(from, to);
        try (Stream<Path> s = Files.walk(to)) {
            for (Path p : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String x = Files.readString(p);
                // aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31) in framework-res 29.
                String y = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!y.equals(x)) Files.writeString(p, y);
            }
        }
    }

    /** Puts android:lStar back into ColorStateListItem, where the AARs' code reads it. */
    static void restoreLStar(Path r) throws IOException {
        String x = Files.readString(r);
        Matcher m = Pattern.compile("public static final int\\[\\] ColorStateListItem = \\{([^}]*)\\};").matcher(x);
        // Returns when there is no such array or the lStar field already exists, so a second run
        // changes nothing.
        if (!m.find() || x.contains("ColorStateListItem_android_lStar")) return;
        List<Integer> ids = new ArrayList<>();
        // Integer.decode reads the 0x-prefixed hex values that aapt writes.
        for (String v : m.group(1).split(",")) if (!v.isBlank()) ids.add(Integer.decode(v.trim()));
        List<Integer> sorted = new ArrayList<>(ids);
        sorted.add(LSTAR);
        // The array is kept in ascending order, so adding LSTAR can shift the positions of the ids
        // after it.
        Collections.sort(sorted);
        String array = sorted.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
        x = x.substring(0, m.start(1)) + array + x.substring(m.end(1));
        Matcher f = Pattern.compile("(public static (?:final )?int ColorStateListItem_\\w+\\s*=\\s*)(\\d+);").matcher(x);
        StringBuilder sb = new StringBuilder();
        while (f.find()) f.appendReplacement(sb, "$1" + sorted.indexOf(ids.get(Integer.parseInt(f.group(2)))) + ";");
        f.appendTail(sb);
        // The new field is placed right after the semicolon that ends the array declaration.
        int after = sb.indexOf(";", sb.indexOf("int[] ColorStateListItem =")) + 1;
        sb.insert(after, "\n    public static int ColorStateListItem_android_lStar = " + sorted.indexOf(LSTAR) + ";");
        Files.writeString(r, sb.toString());
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    /** The app manifest plus the AARs' permissions and components, so that Robolectric registers them. */
    static String mergeManifest(String app, List<String> libs) {
        Map<String, String> parts = new LinkedHashMap<>();
        // Matches either a self-closing element or one running lazily to its own closing tag;
        // DOTALL lets bodies span lines.
        Pattern p = Pattern.compile("<(uses-permission|permission|activity|provider|service|receiver)\\b[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
        for (String lib : libs) {
            // Comments are removed first, so commented-out elements are never merged.
            Matcher m = p.matcher(lib.replaceAll("<!--.*?-->", ""));
            while (m.find()) {
                // tools: attributes are dropped and the applicationId placeholder is replaced with
                // the app's id.
                String el = m.group().replaceAll("\\s+tools:[\\w]+=\"[^\"]*\"", "").replace("${applicationId}", "xyz.brinotro.ouimot.app");
                Matcher n = Pattern.compile("android:name=\"([^\"]+)\"").matcher(el);
                // The key is element type plus android:name; without a name, the whole element
                // text becomes the key.
                String key = m.group(1) + ":" + (n.find() ? n.group(1) : el);
                // Skipped when the app manifest already contains the quoted name anywhere in its
                // text.
                if (app.contains("\"" + (key.substring(key.indexOf(':') + 1)) + "\"")) continue;
                String old = parts.get(key);
                if (old != null && el.contains("<meta-data")) {
                    // Same component from several libraries (androidx.startup): keep every meta-data.
                    String metas = String.join("", Pattern.compile("<meta-data[^>]*/>").matcher(el).results().map(MatchResult::group).collect(Collectors.toList()));
                    // The later element's meta-data tags are appended inside the earlier copy;
                    // otherwise a repeated key simply replaces the earlier element, while
                    // LinkedHashMap keeps its first position.
                    el = old.replace("</" + m.group(1) + ">", metas + "</" + m.group(1) + ">");
                }
                parts.put(key, el);
            }
        }
        // Both uses-permission and permission keys contain "permission", so they are placed before
        // <application>, and the rest go inside it.
        String perms = parts.entrySet().stream().filter(e -> e.getKey().contains("permission")).map(Map.Entry::getValue).collect(Collectors.joining("\n    "));
        String comps = parts.entrySet().stream().filter(e -> !e.getKey().contains("permission")).map(Map.Entry::getValue).collect(Collectors.joining("\n        "));
        // framework-res 29 has no android:dataExtractionRules (API 31): aapt v1 would refuse it.
        String out = app.replaceAll("\\s+android:dataExtractionRules=\"[^\"]*\"", "").replaceFirst("(<application\\b)", Matcher.quoteReplacement(perms + "\n    ") + "$1");
        return out.replaceFirst("</application>", Matcher.quoteReplacement(comps + "\n    </application>"));
    }

    /**
     * Sorted for a stable order; a missing folder gives an empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    /**
     * Extracts every entry except MANIFEST.MF and module-info.class, skipping any entry whose
     * normalized path leaves to, and overwriting existing files.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path out = to.resolve(n).normalize();
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Files.walk visits a folder before its contents, so each folder exists before its files are
     * copied; a missing source does nothing.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // NOFOLLOW_LINKS lets a dangling link still count as present and be deleted.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parents; walk does not follow links, so
            // the kotlin-src links are removed without touching their targets.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Starts the process with inherited output and error, waits for it, and throws with the full
     * command on any nonzero exit.
     */
    static void run(ProcessBuilder pb) throws Exception {
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        if (pb.redirectInput() == ProcessBuilder.Redirect.PIPE) pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        int rc = pb.start().waitFor();
        if (rc != 0) throw new IllegalStateException(String.join(" ", pb.command()) + " exited " + rc);
    }
}
