// Build helper for a plain-Maven Android unit-test build (no AGP, no Android SDK).
// Run with Java 11+'s single-file launcher; its class path must hold
// jetifier-processor + jetifier-core (+ their ASM, jdom2, kotlin-stdlib deps).
//
//   java -cp <jetifier cp> AarPrep.java aars   <key=value>...   (see main() for keys)
//   java -cp <asm cp>      AarPrep.java relocate <in.jar> <out.jar> <from/prefix/> <to/prefix/>
//
// "aars" does, for every *.aar in aarDir (main) and testAarDir (test):
//   1. jetifies non-AndroidX AARs that still reference android.support / android.arch (classes or res),
//   2. extracts classes.jar and libs/*.jar into classesDir / testClassesDir
//      (META-INF/*.kotlin_module renamed per AAR so none overwrites another),
//   3. extracts res/, AndroidManifest.xml, R.txt into workDir/res/<aar>/ and rewrites two
//      aapt2-only idioms that Debian's aapt (aapt1) rejects:
//        <id name="x"/>                      -> <item type="id" name="x"/>
//        <attr format="..." name="android:x"/> -> <attr name="android:x"/>
//   4. runs aapt package: app res first (wins), then every AAR's res as overlays; writes
//      the resource apk, R.java for the app package + extraPackages, and R.txt,
//   5. writes R.java for every AAR package that has resources, holding only the symbols in
//      that AAR's R.txt with the values from the app's R.txt (what AGP does),
//   6. writes com/android/tools/test_config.properties for Robolectric (binary resources).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Holds all state in the static opts map, which main fills once from key=value arguments. Required
 * keys are read through opt(), so a step that needs a missing key stops with
 * IllegalArgumentException instead of working on a null path.
 */
public class AarPrep {
    /**
     * Maps each argument key to its value. A key given twice keeps its last value, because put
     * overwrites.
     */
    static Map<String, String> opts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // args[0] picks the mode. "relocate" takes exactly four more arguments and skips option
        // parsing, and any other first word runs the AAR steps. An empty args array throws
        // ArrayIndexOutOfBoundsException here.
        if (args[0].equals("relocate")) { relocate(args[1], args[2], args[3], args[4]); return; }
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=' only, so "genDir=a=b" gives key genDir and value "a=b". An
            // argument without '=' makes indexOf return -1, and substring(0, -1) then throws.
            String a = args[i]; int eq = a.indexOf('=');
            opts.put(a.substring(0, eq), a.substring(eq + 1));
        }
        long t0 = System.currentTimeMillis();
        Path work = Paths.get(opt("workDir"));
        // testAarDir is read without opt(), so it may be absent. listAars then returns an empty
        // list and only main AARs are processed.
        List<Path> mainAars = listAars(opt("aarDir")), testAars = listAars(opts.get("testAarDir"));
        // Later steps tell test AARs from main ones by their original path through this set.
        Set<Path> testSet = new HashSet<>(testAars);
        List<Path> all = new ArrayList<>(mainAars); all.addAll(testAars);

        // 1. jetify what needs it
        Path jetDir = work.resolve("jetified"); Files.createDirectories(jetDir);
        // Maps each original AAR to the file that is actually read, either the jetified copy or
        // the AAR itself. LinkedHashMap keeps the sorted main-then-test order, which decides which
        // class file is written last when two jars share a path.
        Map<Path, Path> effective = new LinkedHashMap<>();
        List<Path[]> toJetify = new ArrayList<>();
        for (Path aar : all) {
            if (needsJetifier(aar)) { Path out = jetDir.resolve(aar.getFileName()); toJetify.add(new Path[]{aar, out}); effective.put(aar, out); }
            else effective.put(aar, aar);
        }
        // All AARs that need conversion go through a single jetifier run.
        if (!toJetify.isEmpty()) jetify(toJetify);

        // 2 + 3. classes and res
        Path resRoot = work.resolve("res"); deleteTree(resRoot); Files.createDirectories(resRoot);
        // Only main AARs' resource folders are collected, so test AARs add classes but take no
        // part in aapt or in library R classes.
        List<Path> libDirs = new ArrayList<>();
        for (Map.Entry<Path, Path> e : effective.entrySet()) {
            // Removes only a trailing ".aar", so "foo-1.2.aar" becomes "foo-1.2". That name keys
            // the resource folder and the renamed kotlin_module files.
            String name = e.getKey().getFileName().toString().replaceFirst("\\.aar$", "");
            Path classesOut = Paths.get(testSet.contains(e.getKey()) ? opt("testClassesDir") : opt("classesDir"));
            Path libDir = resRoot.resolve(name);
            // Reads the effective, possibly jetified, file but names the output after the original
            // AAR.
            extractAar(e.getValue(), name, classesOut, libDir);
            if (!testSet.contains(e.getKey())) libDirs.add(libDir);
        }

        // 4. aapt
        Path gen = Paths.get(opt("genDir")); deleteTree(gen); Files.createDirectories(gen);
        // aapt writes R.txt into this folder, and step 5 reads it back.
        Path symbols = work.resolve("symbols"); Files.createDirectories(symbols);
        Path apk = Paths.get(opt("resourceApk")); Files.createDirectories(apk.getParent());
        // -f lets aapt overwrite an existing apk, -m makes it create package folders under the -J
        // folder, and --auto-add-overlay accepts overlay resources that the base does not declare.
        // Without an aapt key the binary is looked up as "aapt".
        List<String> cmd = new ArrayList<>(List.of(opts.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", opt("manifest"), "-I", opt("framework"), "-J", gen.toString(),
                "-F", apk.toString(), "--output-text-symbols", symbols.toString()));
        // The same extraPackages value is later split on ':' to mark these packages as already
        // having an R class.
        if (opts.containsKey("extraPackages") && !opts.get("extraPackages").isEmpty()) { cmd.add("--extra-packages"); cmd.add(opts.get("extraPackages")); }
        if (opts.containsKey("assetsDir") && Files.isDirectory(Paths.get(opts.get("assetsDir")))) { cmd.add("-A"); cmd.add(opts.get("assetsDir")); }   // assets go into the resource apk
        // appRes is split on the platform path separator, and entries that are not folders are
        // skipped silently.
        for (String res : opt("appRes").split(java.io.File.pathSeparator))   // the app's res, then the stand-ins' res
            if (Files.isDirectory(Paths.get(res))) { cmd.add("-S"); cmd.add(res); }
        for (Path d : libDirs) {
            Path r = d.resolve("res");
            // A library res folder is passed only if it exists and has at least one entry, in the
            // sorted order of libDirs.
            if (Files.isDirectory(r)) try (var s = Files.list(r)) { if (s.findAny().isPresent()) { cmd.add("-S"); cmd.add(r.toString()); } }
        }
        // stderr is merged into stdout, and the output is read to the end before waitFor, so aapt
        // cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Drops only lines starting "nothing matches overlay file". All other aapt output is
            // printed after the process ends.
            for (String l; (l = br.readLine()) != null; ) if (!l.startsWith("nothing matches overlay file")) out.add(l);
        }
        int rc = p.waitFor();
        out.forEach(System.out::println);
        if (rc != 0) throw new RuntimeException("aapt failed (" + rc + "): " + String.join(" ", cmd));

        // 5. library R classes
        Map<String, String> table = readSymbols(symbols.resolve("R.txt"));
        Set<String> done = new HashSet<>();
        // The app package and every extra package start out as done because aapt already wrote
        // their R.java, so step 5 never overwrites those files.
        done.add(manifestPackage(Paths.get(opt("manifest"))));
        for (String pk : opts.getOrDefault("extraPackages", "").split(":")) if (!pk.isEmpty()) done.add(pk);
        int nR = 0;
        for (Path d : libDirs) {
            Path rtxt = d.resolve("R.txt"), man = d.resolve("AndroidManifest.xml");
            // An AAR gets no R class if its R.txt is missing or empty or it has no manifest.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(man)) continue;
            String pk = manifestPackage(man);
            // done.add returns false for a package seen before. When two AARs share a package,
            // only the first in sorted order gets an R class, holding only that AAR's symbols.
            if (pk == null || !done.add(pk)) continue;
            writeLibR(pk, rtxt, table, gen); nR++;
        }

        // 6. Robolectric test config
        if (opts.containsKey("testConfigDir")) {
            // The file is created as com/android/tools/test_config.properties under testConfigDir.
            Path f = Paths.get(opt("testConfigDir"), "com/android/tools/test_config.properties");
            Files.createDirectories(f.getParent());
            // Paths are written as absolute, so the file holds whatever the working directory is.
            // The package comes from the app manifest and prints as "null" if that manifest has no
            // package attribute.
            String s = "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                    + "android_merged_manifest=" + Paths.get(opt("manifest")).toAbsolutePath() + "\n"
                    + "android_custom_package=" + manifestPackage(Paths.get(opt("manifest"))) + "\n";
            // Written whenever the assetsDir key is set, even if the folder does not exist,
            // whereas the aapt -A step checks for the folder.
            if (opts.containsKey("assetsDir")) s += "android_merged_assets=" + Paths.get(opts.get("assetsDir")).toAbsolutePath() + "\n";
            Files.writeString(f, s);
        }
        System.out.printf("AarPrep: %d AARs (%d jetified), %d library R classes, %d ms%n",
                all.size(), toJetify.size(), nR, System.currentTimeMillis() - t0);
    }

    static String opt(String k) {
        String v = opts.get(k);
        if (v == null) throw new IllegalArgumentException("missing option " + k);
        return v;
    }

    /**
     * A null or non-folder dir yields an empty list. Sorting by path makes the order independent
     * of how the file system lists entries.
     */
    static List<Path> listAars(String dir) throws IOException {
        List<Path> l = new ArrayList<>();
        if (dir == null || !Files.isDirectory(Paths.get(dir))) return l;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(dir), "*.aar")) { ds.forEach(l::add); }
        Collections.sort(l);
        return l;
    }

    // --- jetifier -------------------------------------------------------------------------
    static final byte[][] OLD = {"android/support/".getBytes(), "android.support.".getBytes(),
            "android/arch/".getBytes(), "android.arch.".getBytes()};

    // AndroidX artifacts are never jetified (androidx core keeps android.support.v4 AIDL classes on purpose)
    static boolean needsJetifier(Path aar) throws IOException {
        // Checks entries in archive order and returns at the first decisive one. An androidx.
        // manifest package returns false only if no earlier class or res XML entry matched OLD;
        // otherwise true has already been returned.
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL)
                            .matcher(new String(z.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find() && m.group(1).startsWith("androidx.")) return false;
                } else if (n.endsWith(".jar")) {
                    // Reads the nested jar straight from the outer stream without a temp file. It
                    // is not closed, since closing it would close z as well.
                    ZipInputStream inner = new ZipInputStream(z);
                    for (ZipEntry ie; (ie = inner.getNextEntry()) != null; )
                        if (ie.getName().endsWith(".class") && containsOld(inner.readAllBytes())) return true;
                } else if (n.startsWith("res/") && n.endsWith(".xml") && containsOld(z.readAllBytes())) return true;
            }
        }
        return false;
    }

    /**
     * Runs a plain substring search for each pattern in turn. For "android.arch." inside the bytes
     * "x android.arch.core", it matches at offset 2 and returns true.
     */
    static boolean containsOld(byte[] b) {
        for (byte[] pat : OLD)
            outer:
            for (int i = 0; i + pat.length <= b.length; i++) {
                // On the first mismatching byte, continue outer moves on to the next start offset.
                for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
                return true;
            }
        return false;
    }

    static void jetify(List<Path[]> pairs) throws Exception {
        // reflection keeps this file compilable without jetifier on the class path
        Class<?> parser = Class.forName("com.android.tools.build.jetifier.core.config.ConfigParser");
        // Every jetifier call goes through reflection. The processor gets reversedMode false,
        // rewritingSupportLib false, useFallbackIfTypeIsMissing true, allowAmbiguousPackages
        // false, stripSignatures true and no data binding version.
        Object cfg = parser.getMethod("loadDefaultConfig").invoke(parser.getField("INSTANCE").get(null));
        Class<?> proc = Class.forName("com.android.tools.build.jetifier.processor.Processor");
        Object companion = proc.getField("Companion").get(null);
        Class<?> cfgClass = Class.forName("com.android.tools.build.jetifier.core.config.Config");
        // createProcessor3(config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        //                  allowAmbiguousPackages, stripSignatures, dataBindingVersion)
        Object processor = companion.getClass().getMethod("createProcessor3", cfgClass, boolean.class, boolean.class,
                boolean.class, boolean.class, boolean.class, String.class)
                .invoke(companion, cfg, false, false, true, false, true, null);
        Class<?> fm = Class.forName("com.android.tools.build.jetifier.processor.FileMapping");
        Set<Object> mappings = new HashSet<>();
        for (Path[] p : pairs) {
            // Any old output is removed first, so the check after the transform can tell whether
            // the jetifier wrote a file this run.
            Files.deleteIfExists(p[1]);
            mappings.add(fm.getConstructor(File.class, File.class).newInstance(p[0].toFile(), p[1].toFile()));
        }
        // transform2(inputs, copyUnmodifiedLibsAlso, skipLibsWithAndroidXReferences)
        proc.getMethod("transform2", Set.class, boolean.class, boolean.class).invoke(processor, mappings, true, false);
        // Where the jetifier wrote nothing, the input is copied unchanged, so extraction always
        // finds a file at the effective path.
        for (Path[] p : pairs) if (!Files.exists(p[1])) Files.copy(p[0], p[1]);
    }

    // --- AAR extraction -------------------------------------------------------------------
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern ATTR_FMT = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"android:");

    static void extractAar(Path aar, String name, Path classesOut, Path libDir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(new ZipInputStream(z), name, classesOut);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path out = libDir.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] b = z.readAllBytes();
                    // Rewrites only XML whose path starts with res/values, which also covers
                    // qualified folders such as values-v21. For example, <id name="foo"/> becomes
                    // <item type="id" name="foo"/>.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        String s = new String(b, StandardCharsets.UTF_8);
                        String s2 = ATTR_FMT.matcher(ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>"))
                                .replaceAll("<attr name=\"android:");
                        // Bytes are replaced only when a rewrite changed something, so other files
                        // are written exactly as stored.
                        if (!s2.equals(s)) b = s2.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, b);
                }
            }
        }
    }

    /**
     * Every jar for one output folder writes into the same tree, and REPLACE_EXISTING means a
     * class path found in two jars keeps the copy written last.
     */
    static void extractJar(ZipInputStream jar, String aarName, Path outDir) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            String n = e.getName();
            // Skips META-INF entries except kotlin_module and service files, so manifests and
            // signature files from different jars are never written.
            if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/")) continue;
            // For example, META-INF/core.kotlin_module in AAR "foo-1.0" becomes
            // META-INF/foo-1.0_core.kotlin_module.
            if (n.endsWith(".kotlin_module")) n = "META-INF/" + aarName + "_" + n.substring(n.lastIndexOf('/') + 1);
            // Each jar's service file is appended with a trailing newline, so the next jar's
            // entries start on a new line.
            if (n.startsWith("META-INF/services/")) { // concatenate service files
                Path out = outDir.resolve(n); Files.createDirectories(out.getParent());
                Files.write(out, (new String(jar.readAllBytes(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                continue;
            }
            Path out = outDir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- R classes ------------------------------------------------------------------------
    static String manifestPackage(Path manifest) throws IOException {
        // Takes the package attribute from the first <manifest tag and returns null when there is
        // none.
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // key "type name" -> "int 0x7f..." or "int[] { ... }"
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        // The line "int id foo 0x7f0a0001" becomes key "id foo" with value "int 0x7f0a0001". The
        // split limit of 4 keeps an array value such as "{ 0x1, 0x2 }" whole. Lines with fewer
        // fields are skipped, and a repeated key keeps its last line.
        Map<String, String> t = new HashMap<>();
        for (String l : Files.readAllLines(rtxt)) {
            String[] f = l.split(" ", 4);
            if (f.length == 4) t.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        return t;
    }

    /**
     * Takes symbol names from the library's R.txt but values from the app's table, so library code
     * that reads R.<type>.<name> gets the app's final ids.
     */
    static void writeLibR(String pk, Path libRtxt, Map<String, String> table, Path gen) throws IOException {
        // TreeMap orders the inner classes by type name, so the generated source is the same on
        // every run.
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String l : Files.readAllLines(libRtxt)) {
            String[] f = l.split(" ", 4);
            if (f.length < 4) continue;
            String v = table.get(f[1] + " " + f[2]);
            if (v == null) continue; // not in the final table (e.g. removed by an override)
            // Splits at the first space. "int 0x7f0a0001" gives type int and value 0x7f0a0001, and
            // "int[] { 0x1 }" gives an initializer of "new int[]{ 0x1 }".
            String type = v.substring(0, v.indexOf(' ')), val = v.substring(v.indexOf(' ') + 1);
            StringBuilder sb = byType.computeIfAbsent(f[1], k -> new StringBuilder());
            sb.append("    public static ").append(type.equals("int[]") ? "final int[] " : "final int ")
              .append(f[2]).append(" = ").append(type.equals("int[]") ? "new int[]" + val : val).append(";\n");
        }
        StringBuilder src = new StringBuilder("/* generated by AarPrep from R.txt */\npackage " + pk + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet())
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        src.append("}\n");
        // Package com.example.lib is written to genDir/com/example/lib/R.java.
        Path out = gen.resolve(pk.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    // --- relocate a jar's class references (for the Kotlin Android Extensions plugin) --------
    static void relocate(String in, String out, String from, String to) throws Exception {
        // ASM is loaded by reflection, so the file compiles without ASM on the class path.
        Class<?> crC = Class.forName("org.objectweb.asm.ClassReader"), cwC = Class.forName("org.objectweb.asm.ClassWriter");
        Class<?> cvC = Class.forName("org.objectweb.asm.ClassVisitor");
        Class<?> remC = Class.forName("org.objectweb.asm.commons.SimpleRemapper");
        Class<?> remBase = Class.forName("org.objectweb.asm.commons.Remapper");
        Class<?> crmC = Class.forName("org.objectweb.asm.commons.ClassRemapper");
        // SimpleRemapper maps exact names only: give it a Map that answers any prefixed name
        Map<String, String> prefixMap = new HashMap<>() {
            // Answers any internal name that starts with from and has no dot. With from "a/b/" and
            // to "x/y/", "a/b/C" maps to "x/y/C". Returning null leaves a name unchanged.
            @Override public String get(Object k) {
                String s = (String) k; // member keys look like owner.name(desc): leave those alone
                return s.startsWith(from) && s.indexOf('.') < 0 ? to + s.substring(from.length()) : null;
            }
        };
        Object remapper = remC.getConstructor(Map.class).newInstance(prefixMap);
        try (ZipInputStream zi = new ZipInputStream(Files.newInputStream(Paths.get(in)));
             ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(Paths.get(out)))) {
            // Entries are rewritten in input order. Non-class entries are copied as they are, and
            // class entries pass through ClassRemapper into a ClassWriter with flags 0, so frames
            // and max sizes are not recomputed.
            for (ZipEntry e; (e = zi.getNextEntry()) != null; ) {
                byte[] b = zi.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    Object cr = crC.getConstructor(byte[].class).newInstance((Object) b);
                    Object cw = cwC.getConstructor(int.class).newInstance(0);
                    Object visitor = crmC.getConstructor(cvC, remBase).newInstance(cw, remapper);
                    crC.getMethod("accept", cvC, int.class).invoke(cr, visitor, 0);
                    b = (byte[]) cwC.getMethod("toByteArray").invoke(cw);
                }
                // The new entry carries only the name; the input entry's timestamps and other
                // metadata are not copied.
                zo.putNextEntry(new ZipEntry(e.getName()));
                zo.write(b);
                zo.closeEntry();
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order puts children before their parent, so each folder is already empty
        // when it is deleted. The results of delete are ignored.
        try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
