/*
 * Prepares an Android project for a plain Java build by running five steps from main in a fixed
 * order, each relying on what the one before left under target. The project directory and package
 * are set once into static fields, and every other method resolves its paths from them. The
 * unpacking step fills the shared `unpacked` set, which pruneClasses then reads. The resource
 * steps write the generated R classes into the same target/sources tree that syncSources rebuilt.
 * Stamp files under target/android let unchanged AARs and resource trees skip unpacking and
 * compiling on later runs.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's Android step, run by exec-maven-plugin in generate-sources (see BUILD notes in the README):
 * 1. copies src/main/java and stubs/ into target/sources, less the files named in build/excluded.txt;
 * 2. unzips the classes of every AAR (target/aars/main, target/aars/all) into target/classes or target/test-classes;
 * 3. compiles the AARs' resources (patched for Debian's aapt2, API 29) and src/main/res with aapt2, links them into
 *    target/android/resources.ap_, writes the app's R and one R per library package into target/sources;
 * 4. writes test_config.properties for Robolectric's binary resource mode.
 * Usage: java build/AndroidBuild.java PROJECT_DIR PACKAGE
 */
public class AndroidBuild {
    /**
     * Serves two roles: link passes it to aapt2 with -I, and frameworkPublic dumps it to learn
     * which framework symbols library resources may reference.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Resource directories qualified with a higher -vN are deleted by patchRes, so aapt2 never
     * sees them.
     */
    static final int MAX_API = 29;

    /**
     * Set by main before any other method runs; each step builds its paths from these fields, so
     * calling a step directly without main fails on null paths.
     */
    static Path base, target, android;
    static String pkg;

    public static void main(String[] args) throws Exception {
        // Made absolute so that the later relativize calls on walked files yield project-relative
        // paths such as "stubs/a/B.java".
        base = Paths.get(args[0]).toAbsolutePath();
        pkg = args[1];
        target = base.resolve("target");
        android = target.resolve("android");
        // target/android must exist first, because the stamps, caches and compiled resources of
        // later steps are written into it.
        Files.createDirectories(android);
        // syncSources deletes target/sources, so it has to run before link, which writes R classes
        // into that directory.
        syncSources();
        List<Aar> aars = extractAars();
        // pruneClasses reads the `unpacked` set that extractAars filled, so it must follow it.
        pruneClasses();
        link(aars);
        writeTestConfig();
    }

    // ---------------------------------------------------------------- sources

    static void syncSources() throws IOException {
        // Holds project-relative paths with forward slashes, one per line of build/excluded.txt; a
        // missing file means nothing is excluded.
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve("build/excluded.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                // Drops everything from '#' on, so "stubs/X.java  # old" becomes "stubs/X.java",
                // and a line that is only a comment becomes empty and is skipped.
                line = line.replaceAll("#.*", "").strip();
                if (!line.isEmpty()) excluded.add(line);
            }
        }
        Path out = target.resolve("sources");
        // The whole tree is rebuilt on each run, so a file newly added to excluded.txt does not
        // survive from an earlier copy.
        deleteTree(out);
        int copied = 0;
        // Both roots are merged into one tree relative to their own root, so
        // src/main/java/a/B.java and stubs/a/B.java map to the same destination, and the second
        // Files.copy throws FileAlreadyExistsException.
        for (String root : List.of("src/main/java", "stubs")) {
            Path dir = base.resolve(root);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    // Compared against excluded.txt, hence relative to the project directory and
                    // with '/' separators even on Windows.
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    if (excluded.contains(rel)) continue;
                    Path dest = out.resolve(dir.relativize(p).toString());
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                    copied++;
                }
            }
        }
        System.out.println("[android-build] sources: " + copied + " files, " + excluded.size() + " left out");
    }

    // ---------------------------------------------------------------- AARs

    static class Aar {
        String name, pkg;
        Path res, rTxt;
        boolean main;
    }

    static List<Aar> extractAars() throws Exception {
        Path mainDir = target.resolve("aars/main"), allDir = target.resolve("aars/all");
        Set<String> mainNames = names(mainDir);
        List<Aar> result = new ArrayList<>();
        Path stamp = android.resolve("aars.stamp");
        // Sorted names of all AARs, then sorted names of the main ones, joined by newlines. For
        // example, all = {b.aar, a.aar} and main = {a.aar} gives "a.aar\nb.aar\na.aar", so moving
        // an AAR between sets also changes the stamp.
        String want = String.join("\n", new TreeSet<>(names(allDir))) + "\n" + String.join("\n", new TreeSet<>(mainNames));
        // Unpacking is redone when the AAR sets changed, when a known AAR class is missing from
        // target/classes (as after that directory was cleaned), or when the class list that
        // pruneClasses reads is gone.
        boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(want)
                || !Files.exists(target.resolve("classes/androidx/core/app/NotificationCompat.class"))
                || !Files.exists(android.resolve("aar-classes.txt"));
        // Sorted iteration keeps the list order, and with it the order of the -R arguments in
        // link, stable from run to run.
        for (String n : new TreeSet<>(names(allDir))) {
            Aar aar = new Aar();
            aar.name = n.replaceAll("\\.aar$", "");
            aar.main = mainNames.contains(n);
            Path dir = android.resolve("aar/" + aar.name);
            if (fresh) {
                deleteTree(dir);
                // Classes of main AARs go to target/classes; those of test-only AARs go to
                // target/test-classes.
                unpackAar(allDir.resolve(n), dir, target.resolve(aar.main ? "classes" : "test-classes"));
                // Patching happens only right after unpacking, so a run that reuses the unpacked
                // tree also reuses its already patched resources.
                if (Files.isDirectory(dir.resolve("res"))) patchRes(dir.resolve("res"));
            }
            // The package is read on every run, not only after unpacking, because the Aar objects
            // are rebuilt each time; only the first package="..." match counts.
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) aar.pkg = m.group(1);
            }
            aar.res = dir.resolve("res");
            aar.rTxt = dir.resolve("R.txt");
            result.add(aar);
        }
        Files.writeString(stamp, want);
        System.out.println("[android-build] AARs: " + result.size() + (fresh ? " unpacked" : " already unpacked"));
        return result;
    }

    /**
     * Names of jar entries written into target/classes during this run, such as
     * "androidx/core/app/NotificationCompat.class"; it stays empty when extractAars did not
     * unpack.
     */
    static final Set<String> unpacked = new TreeSet<>();

    /** Deletes from target/classes what an earlier compile left there, so that a left-out file leaves no class behind. */
    static void pruneClasses() throws IOException {
        Path list = android.resolve("aar-classes.txt");
        // After an unpacking run the list is rewritten from `unpacked`; otherwise the list saved
        // by the previous unpacking run is read back. Either way, `keep` holds exactly the AAR
        // classes.
        if (!unpacked.isEmpty()) Files.write(list, unpacked);
        Set<String> keep = new HashSet<>(Files.readAllLines(list));
        Path classes = target.resolve("classes");
        // Runs in the build before compilation, so every class file not named in the AAR list,
        // including classes compiled from sources on an earlier run, is deleted here.
        if (!Files.isDirectory(classes)) return;
        try (Stream<Path> s = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Relative path with '/' so it matches the zip entry names recorded in `unpacked`.
                if (!keep.contains(classes.relativize(p).toString().replace('\\', '/'))) Files.delete(p);
            }
        }
    }

    /**
     * Returns file names ending in ".aar" directly inside dir, or an empty set when dir does not
     * exist, so a missing aars/main just makes every AAR test-only.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new HashSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toSet());
        }
    }

    /**
     * Entry classes.jar and every jar under libs/ are expanded into the classes directory; res/,
     * R.txt and AndroidManifest.xml are copied under dir; all other entries are ignored.
     */
    static void unpackAar(Path aar, Path dir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unpackJar(in, classes);
                    }
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path dest = dir.resolve(n);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests, signature files, module descriptors and multi-release entries are
            // skipped, so only plain classes and resources from many jars are merged into one
            // directory.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                    || n.equals("module-info.class") || n.startsWith("META-INF/versions/")) continue;
            Path dest = classes.resolve(n);
            Files.createDirectories(dest.getParent());
            // REPLACE_EXISTING means that when two jars carry the same entry, the one unpacked
            // later wins.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
            // Path.endsWith compares whole name elements, so target/classes matches but
            // target/test-classes does not; only main classes are recorded for pruneClasses.
            if (classes.endsWith("classes")) unpacked.add(n);
        }
    }

    // ---------------------------------------------------------------- patching library resources for API 29

    static Set<String> frameworkPublic;

    /**
     * Computed once per run into the field and cached across runs in framework-public.txt; the
     * cache is built with the older aapt tool, not aapt2, which must therefore be on the PATH only
     * when the cache is absent.
     */
    static Set<String> frameworkPublic() throws IOException, InterruptedException {
        if (frameworkPublic != null) return frameworkPublic;
        Path cache = android.resolve("framework-public.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
            Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+/[\\w.]+): flags=0x([0-9a-f]+)");
            Set<String> set = new TreeSet<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = spec.matcher(line);
                    // Only entries whose flags include bit 0x40000000 are kept; a line naming
                    // android:attr/theme with such flags adds "attr/theme".
                    if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) set.add(m.group(1));
                }
            }
            // An empty result counts as failure, so a broken dump never writes an empty cache that
            // would later mark every framework reference unknown.
            if (p.waitFor() != 0 || set.isEmpty()) throw new IllegalStateException("failed: aapt dump resources " + FRAMEWORK);
            Files.write(cache, set);
        }
        frameworkPublic = new HashSet<>(Files.readAllLines(cache));
        return frameworkPublic;
    }

    static final Pattern FRAMEWORK_REF = Pattern.compile("[@?]\\*?android:(?:(\\w+)/)?([\\w.]+)");

    /** true when every framework symbol that the text names is public in API 29 */
    static boolean knownRefs(String text, String defaultType) throws Exception {
        Matcher m = FRAMEWORK_REF.matcher(text);
        while (m.find()) {
            String type = m.group(1) != null ? m.group(1) : defaultType;
            if (!frameworkPublic().contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }

    static boolean knownAttr(String name) throws Exception {
        // Non-framework names are always accepted; "android:foo" is checked as "attr/foo", with
        // substring(8) dropping the "android:" prefix.
        return !name.startsWith("android:") || frameworkPublic().contains("attr/" + name.substring(8));
    }

    /**
     * Works in three passes: deleting too-new qualifier directories while collecting the XML files
     * of the rest, gathering <macro> definitions from values directories, and then inlining macros
     * and patching every file.
     */
    static void patchRes(Path res) throws Exception {
        // The qualifier is "-v" plus digits ending at '-' or at the end of the name. "values-v31"
        // (31 > 29) is deleted, "drawable-v21" is kept, and only the first such match in a name is
        // checked.
        Pattern tooNew = Pattern.compile("-v(\\d+)(-|$)");
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path d : (Iterable<Path>) dirs::iterator) {
                Matcher m = tooNew.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > MAX_API) {
                    deleteTree(d);
                    continue;
                }
                // Only files directly inside each resource type directory are collected, which is
                // the layout aapt2 expects.
                try (Stream<Path> s = Files.list(d)) {
                    s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
                }
            }
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).strip());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            if (!macros.isEmpty()) {
                // Definitions are removed from every file, and each @macro/name is replaced by its
                // value; a name with no definition is left as written, and quoteReplacement keeps
                // any '$' or '\' in a value literal.
                text = macro.matcher(text).replaceAll("");
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                text = sb.toString();
            }
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            String patched = values ? patchValues(text) : patchXml(text);
            // Only changed files are rewritten, which leaves the modification times of the others
            // intact; treeStamp reads those times.
            if (!patched.equals(Files.readString(f))) Files.writeString(f, patched);
        }
    }

    static org.w3c.dom.Document parse(String text) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Without namespace awareness, attribute names keep their prefix, such as
        // "android:layout_width", which knownAttr depends on.
        f.setNamespaceAware(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String write(org.w3c.dom.Document doc) throws Exception {
        // An identity Transformer serializes the edited DOM back to text.
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(w));
        return w.toString();
    }

    /**
     * Collects only element children into a separate list, so callers can remove those nodes from
     * the parent while iterating.
     */
    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> list = new ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) list.add((org.w3c.dom.Element) n);
        return list;
    }

    /**
     * Only top-level elements of a values file are handled: styleable attributes, styles with
     * their items, public declarations, and any other element whose text names a framework symbol.
     */
    static String patchValues(String text) throws Exception {
        org.w3c.dom.Document doc = parse(text);
        org.w3c.dom.Element root = doc.getDocumentElement();
        for (org.w3c.dom.Element e : children(root)) {
            String tag = e.getTagName();
            if (tag.equals("declare-styleable")) {
                for (org.w3c.dom.Element a : children(e)) {
                    if (!knownAttr(a.getAttribute("name"))) {
                        // An attribute the framework does not make public is declared locally
                        // instead, for example "android:foo" becoming "android_foo"; a name
                        // without the prefix never reaches this line, because knownAttr accepts
                        // it.
                        a.setAttribute("name", "android_" + a.getAttribute("name").substring(8));
                        // A locally declared attribute needs a format, so a broad one is supplied
                        // only when none was given.
                        if (!a.hasAttribute("format")) a.setAttribute("format", "reference|float|color|dimension|string|integer|boolean");
                    }
                }
            } else if (tag.equals("style")) {
                // A style whose parent names an unknown framework style is dropped whole; a style
                // without a parent has empty text and is kept.
                if (!knownRefs(e.getAttribute("parent"), "style")) {
                    root.removeChild(e);
                    continue;
                }
                for (org.w3c.dom.Element item : children(e)) {
                    // Items are dropped one by one when either their attribute name or their value
                    // refers to a symbol the framework does not make public.
                    if (!knownAttr(item.getAttribute("name")) || !knownRefs(item.getTextContent(), "attr")) e.removeChild(item);
                }
            } else if (tag.equals("public")) {
                root.removeChild(e);
            } else if (!knownRefs(e.getTextContent(), "attr")) {
                root.removeChild(e);
            }
        }
        return write(doc);
    }

    static String patchXml(String text) throws Exception {
        org.w3c.dom.Document doc = parse(text);
        // Visits every element of the document through a stack instead of recursion.
        Deque<org.w3c.dom.Element> todo = new ArrayDeque<>(List.of(doc.getDocumentElement()));
        while (!todo.isEmpty()) {
            org.w3c.dom.Element e = todo.pop();
            org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
            // Iterates backwards because removing an attribute shifts the indexes of the following
            // ones in the NamedNodeMap.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                org.w3c.dom.Node a = attrs.item(i);
                if (!knownAttr(a.getNodeName()) || !knownRefs(a.getNodeValue(), "attr")) e.removeAttribute(a.getNodeName());
            }
            todo.addAll(children(e));
        }
        return write(doc);
    }

    // ---------------------------------------------------------------- aapt2

    static void link(List<Aar> aars) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt2", "link", "-I", FRAMEWORK,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-o", android.resolve("resources.ap_").toString(),
                "--java", android.resolve("gen").toString(),
                "--auto-add-overlay", "--no-version-vectors", "--warn-manifest-validation",
                "--output-text-symbols", android.resolve("R.txt").toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        Path stable = android.resolve("stable-ids.txt");
        Path publicXml = base.resolve("src/main/res/values/public.xml");
        if (Files.exists(publicXml)) {
            // Expects the attributes in the order type, name, id; type="string" name="app_name"
            // id="ID" becomes the pin "PKG:string/app_name = ID".
            Matcher m = Pattern.compile("<public\\s+type=\"(\\w+)\"\\s+name=\"([\\w.]+)\"\\s+id=\"(0x[0-9a-fA-F]+)\"")
                    .matcher(Files.readString(publicXml));
            List<String> pins = new ArrayList<>();
            while (m.find()) pins.add(pkg + ":" + m.group(1) + "/" + m.group(2) + " = " + m.group(3));
            Files.write(stable, pins);
            cmd.addAll(List.of("--stable-ids", stable.toString()));
        }
        for (Aar aar : aars) {
            // Test-only AARs and AARs without a res directory contribute no resources.
            if (!aar.main || !Files.isDirectory(aar.res)) continue;
            cmd.addAll(List.of("-R", compile(aar.name, aar.res, List.of())));
        }
        Path appRes = base.resolve("src/main/res");
        // public.xml is passed as a file to skip, because its ids are already handed to aapt2
        // through --stable-ids.
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-R", compile("app", appRes, List.of(publicXml))));
        // The gen directory is cleared so that R sources of packages no longer linked do not
        // linger; run throws on a nonzero exit, which stops the build.
        deleteTree(android.resolve("gen"));
        run(cmd);
        // the app's R
        Path gen = android.resolve("gen");
        Path sources = target.resolve("sources");
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Copies go into target/sources, which syncSources rebuilt earlier in the same
                // run.
                Path dest = sources.resolve(gen.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // one R per library package, with the names of that library's R.txt and the merged values
        Map<String, String> merged = new HashMap<>();
        Map<String, String> mergedArrays = new HashMap<>();
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            // A line such as "int string app_name VALUE" splits into kind, type, name and value;
            // the limit of 4 keeps an int[] value like "{ A, B }" whole in f[3].
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            (f[0].equals("int[]") ? mergedArrays : merged).put(f[1] + "/" + f[2], f[3]);
        }
        // Starts with the app's package so that a library declaring the same package does not
        // overwrite the app's R; among libraries sharing a package, only the first in sorted order
        // is written.
        Set<String> done = new HashSet<>(Set.of(pkg));
        for (Aar aar : aars) {
            if (!aar.main || aar.pkg == null || !Files.exists(aar.rTxt) || !done.add(aar.pkg)) continue;
            writeLibraryR(aar, merged, mergedArrays, sources);
        }
        System.out.println("[android-build] resources linked: " + android.resolve("resources.ap_"));
    }

    /**
     * Writes the library's own symbol names with the final ids from the app's link, since the
     * library's R.txt lists only its own symbols.
     */
    static void writeLibraryR(Aar aar, Map<String, String> merged, Map<String, String> mergedArrays, Path sources) throws IOException {
        // A TreeMap, so the nested classes come out sorted by resource type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(aar.rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            StringBuilder sb = types.computeIfAbsent(f[1], k -> new StringBuilder());
            String key = f[1] + "/" + f[2];
            if (f[0].equals("int[]")) {
                String v = mergedArrays.get(key);
                if (v == null) {
                    // keep the array's length: styleable indices follow it
                    int n = f[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : f[3].split(",").length;
                    v = "{ " + String.join(", ", Collections.nCopies(n, "0")) + " }";
                }
                sb.append("    public static final int[] ").append(f[2]).append(" = ").append(v).append(";\n");
            } else {
                // A styleable index missing from the merged table keeps the library's own value;
                // any other missing id becomes 0.
                String v = merged.getOrDefault(key, f[1].equals("styleable") ? f[3] : "0");
                sb.append("    public static final int ").append(f[2]).append(" = ").append(v).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + aar.pkg + ";\n\n/** Written by build/AndroidBuild.java from " + aar.name + "'s R.txt. */\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        src.append("}\n");
        Path dest = sources.resolve(aar.pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, src);
    }

    /**
     * Compiles one resource tree to compiled/NAME.zip and returns its path, reusing the zip when
     * the stamp of the source tree is unchanged.
     */
    static String compile(String name, Path res, List<Path> skip) throws Exception {
        Path out = android.resolve("compiled/" + name + ".zip");
        Files.createDirectories(out.getParent());
        Path stampFile = android.resolve("compiled/" + name + ".stamp");
        // The stamp is taken over the original tree, public.xml included, so editing public.xml
        // also triggers a recompile.
        String stamp = treeStamp(res);
        if (Files.exists(out) && Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) return out.toString();
        if (skip.stream().anyMatch(Files::exists)) {
            // public.xml is turned into --stable-ids and left out of the compile
            Path copy = android.resolve("res-" + name);
            deleteTree(copy);
            try (Stream<Path> s = Files.walk(res)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    if (skip.contains(p)) continue;
                    Path dest = copy.resolve(res.relativize(p).toString());
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                }
            }
            res = copy;
        }
        // The old zip is removed first, and the stamp is written only after aapt2 succeeds, so a
        // failed compile is redone on the next run.
        Files.deleteIfExists(out);
        run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", out.toString()));
        Files.writeString(stampFile, stamp);
        return out.toString();
    }

    /**
     * Lists each file's path, size and modification time in sorted order, then reduces the text to
     * its String hash in hex plus its length; adding, removing, resizing or touching a file
     * changes the text.
     */
    static String treeStamp(Path dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator)
                sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
        }
        return Integer.toHexString(sb.toString().hashCode()) + ":" + sb.length();
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Standard error is merged into standard output, and the output is read fully before
        // waitFor, so a full pipe cannot stall the child process; it is printed only on failure.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.out.println(out);
            // The message names the tool and its subcommand, such as "aapt2 link".
            throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
        }
    }

    // ---------------------------------------------------------------- Robolectric

    static void writeTestConfig() throws IOException {
        // Placed under test-classes so the file is on the test classpath as
        // com/android/tools/test_config.properties, the resource Robolectric reads.
        Path dir = target.resolve("test-classes/com/android/tools");
        Files.createDirectories(dir);
        Path assets = base.resolve("src/main/assets");
        Files.writeString(dir.resolve("test_config.properties"),
                "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                        + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_merged_assets=" + assets + "\n"
                        + "android_custom_package=" + pkg + "\n");
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes every file and subdirectory before its parent directory;
            // a missing path is a no-op.
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }
}
