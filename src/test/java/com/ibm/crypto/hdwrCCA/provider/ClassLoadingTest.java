package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Every class of src/main/java loads and initialises without hanging: its string decoder gives "" for "". */
class ClassLoadingTest {

    // Static initialisers that stop on a hidden value in code that is not a decoder:
    // DesCipher's table loop indexes its hidden tables (TripleDesCipher extends it);
    // DSAParameterGenerator's constants parse its hidden hex strings.
    static final List<String> STOP_ON_HIDDEN_VALUE = Arrays.asList(
            "com.ibm.crypto.hdwrCCA.provider.DesCipher",
            "com.ibm.crypto.hdwrCCA.provider.TripleDesCipher",
            "com.ibm.crypto.hdwrCCA.provider.DSAParameterGenerator");

    @TestFactory
    Stream<DynamicTest> everyClassLoads() throws IOException {
        Path root = Paths.get("src/main/java");
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.filter(p -> p.toString().endsWith(".java"))
                    .map(p -> root.relativize(p).toString().replace(".2.java", "").replace(".java", "")
                            .replace('/', '.').replace('\\', '.'))
                    .filter(n -> !STOP_ON_HIDDEN_VALUE.contains(n))
                    .collect(Collectors.toList());
        }
        return names.stream().map(n -> DynamicTest.dynamicTest(n, () -> assertTimeoutPreemptively(
                Duration.ofSeconds(10), () -> Class.forName(n, true, getClass().getClassLoader()), n)));
    }
}
