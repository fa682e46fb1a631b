// Build step, run by Maven at generate-sources as `java build/AndroidResources.java <target dir> <aapt> <framework-res.apk>`:
// unpacks the AARs copied to <target>/aar, links the app's and the libraries' resources with one aapt call
// (app R with final ids, <target>/resources.ap_) and writes each library's R class with the app's ids.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidResources {

    /**
     * Builds one aapt command step by step: every main AAR with resource files adds its own -S
     * folder, and every AAR with an R.txt adds its symbol names under the package from its
     * manifest. Only after aapt has finished does target/R.txt, written through
     * --output-text-symbols, exist, so the final ids are read after the process ends.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path gen = target.resolve("generated-sources/r");
        // aapt takes the first match among -S folders from left to right, so src/main/res, given
        // first, wins over library resources; --auto-add-overlay lets later folders add resources
        // that the first lacks, and -m writes R.java into package folders under -J.
        List<String> aapt = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[2], "-J", gen.toString(),
                "--output-text-symbols", target.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", "src/main/res"));
        // Sorted by package so R files are written in a fixed order; two AARs with the same
        // package add their symbols to one map.
        Map<String, Map<String, String>> libraries = new TreeMap<>(); // package -> symbols of its R.txt
        List<Path> mainAars = aars(target.resolve("aar/main"));
        for (Path aar : mainAars) {
            // One folder per AAR, named after its file name without ".aar"; entries keep their
            // "res/" prefix, so the -S path ends in /res.
            Path res = target.resolve("aar-res").resolve(aar.getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                extractClasses(zip, target.resolve("classes"));
                boolean hasRes = false;
                for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                    if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        copy(zip.getInputStream(e), res.resolve(e.getName()));
                        hasRes = true;
                    }
                }
                // The folder exists only once something was copied into it, so an AAR without
                // resources adds no -S.
                if (hasRes) {
                    aapt.addAll(List.of("-S", res.resolve("res").toString()));
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                if (rTxt != null) {
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    m.find();
                    // Only the keys of a library's symbols are used later; their values are
                    // replaced by the app's final ids.
                    symbols(new String(zip.getInputStream(rTxt).readAllBytes()),
                            libraries.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()));
                }
            }
        }
        // A test AAR with the same file name as a main AAR is skipped, as its classes already went
        // to target/classes; test AARs add no resources.
        List<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toList());
        for (Path aar : aars(target.resolve("aar/test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    extractClasses(zip, target.resolve("test-classes"));
                }
            }
        }

        Files.createDirectories(gen);
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
        }

        Map<String, String> ids = new LinkedHashMap<>();
        symbols(Files.readString(target.resolve("R.txt")), ids);
        for (Map.Entry<String, Map<String, String>> library : libraries.entrySet()) {
            // A library symbol missing from the app's R.txt is left out of that library's R.
            writeR(gen, library.getKey(), library.getValue().keySet(), ids);
        }
    }

    /**
     * A missing folder gives an empty list; sorting fixes the -S order, and an AAR later in the
     * order overwrites class files of the same name.
     */
    private static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips classes.jar and libs/*.jar of an AAR into a class folder. */
    private static void extractClasses(ZipFile aar, Path classes) throws IOException {
        for (ZipEntry e : aar.stream().collect(Collectors.toList())) {
            String name = e.getName();
            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                    // Each copy reads the jar stream only to the end of the current entry, so the
                    // loop moves entry by entry.
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        // Every jar has a MANIFEST.MF, so it is skipped rather than left for the
                        // next jar to overwrite.
                        if (!c.isDirectory() && !c.getName().equals("META-INF/MANIFEST.MF")) {
                            copy(jar, classes.resolve(c.getName()));
                        }
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // REPLACE_EXISTING lets reruns and duplicate entries overwrite files instead of failing.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Reads R.txt lines ("int[] styleable Name { ... }", "int id name 0x7f...") as "type name" -> "java type|value". */
    private static void symbols(String rTxt, Map<String, String> into) {
        for (String line : rTxt.split("\n")) {
            // "int[] styleable Name { 0x7f01, 0x7f02 }" splits into four fields and becomes key
            // "styleable Name" with value "int[]|{ 0x7f01, 0x7f02 }"; lines with fewer fields are
            // skipped, and a repeated key keeps the last line.
            String[] f = line.trim().split(" ", 4);
            if (f.length == 4) {
                into.put(f[1] + " " + f[2], f[0] + "|" + f[3]);
            }
        }
    }

    private static void writeR(Path gen, String pkg, Iterable<String> keys, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String key : keys) {
            String symbol = ids.get(key);
            if (symbol == null) {
                continue;
            }
            String[] typeAndName = key.split(" ");
            // Splits only at the first bar: "int|0x7f010001" for key "id name" becomes "public
            // static final int name = 0x7f010001;" in class id.
            String[] javaTypeAndValue = symbol.split("\\|", 2);
            types.computeIfAbsent(typeAndName[0], t -> new StringBuilder())
                    .append(String.format("        public static final %s %s = %s;%n",
                            javaTypeAndValue[0], typeAndName[1], javaTypeAndValue[1]));
        }
        // Inner classes follow the order in which each resource type first appears in the
        // library's R.txt.
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.append("}\n"));
    }
}
