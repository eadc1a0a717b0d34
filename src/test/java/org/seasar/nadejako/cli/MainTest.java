/*
 * Runs Main in a child JVM on the same classpath, feeding standard input from a temporary file,
 * and compares the exit code and output. It covers a script file in a chosen encoding, the prompt
 * shown when no file is given, and the exit messages for bad arguments.
 */
package org.seasar.nadejako.cli;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class MainTest {
  /**
   * Prints じゃこは7: 表示 joins 名前, 「は」 and 数 = 2*3+1 with no separator.
   */
  private static final String SCRIPT = "名前は「じゃこ」。数は2*3+1\n名前と「は」と数を表示\n";

  /** コマンドを別のプロセスで起動し、終了コードと出力を返す */
  private static String run(String input, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    command.addAll(Arrays.asList(args));
    // Standard error is merged in so error messages are compared too.
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectInput(new File(file(input, "UTF-8"))).start();
    // The \A delimiter makes next() return the whole stream, which needs at least one character of
    // output.
    String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    // Waits only after draining the output, so the child cannot block on a full pipe.
    return process.waitFor() + ":" + output;
  }

  private static String file(String text, String charset) throws Exception {
    File file = File.createTempFile("nadejako", ".nako");
    file.deleteOnExit();
    Files.write(file.toPath(), text.getBytes(charset));
    return file.getPath();
  }

  @Test
  public void runsFileInGivenEncoding() throws Exception {
    assertEquals("0:じゃこは7\n", run("", file(SCRIPT, "UTF-8")));
    assertEquals("0:じゃこは7\n", run("", "-e", "Shift_JIS", file(SCRIPT, "Shift_JIS")));
  }

  @Test
  public void shellPrintsNonNullValues() throws Exception {
    // 5 and 10 are printed values; a comes from 表示, whose null result prints nothing.
    assertEquals("0:なでじゃこ > 5\nなでじゃこ > 10\nなでじゃこ > a\nなでじゃこ > ",
        run("Aは5\nA*2\n「a」を表示\n"));
  }

  @Test
  public void checksExitWithMessage() throws Exception {
    assertEquals("1:指定されたファイルが見つかりません。\n", run("", "missing.nako"));
    assertEquals("1:指定されたエンコードが不正です。\n", run("", "-e", "nothing", file(SCRIPT, "UTF-8")));
    assertEquals("1:エンコードの指定はできません。\n", run("", "-e", "UTF-8"));
    assertTrue(run("", "-h").startsWith("0:usage: nadejako <options> <filename>"));
  }
}
