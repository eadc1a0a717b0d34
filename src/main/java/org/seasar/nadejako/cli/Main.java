/*
 * Command-line entry point that parses the -e/--encoding and -h/--help options with Apache Commons
 * CLI. It then either runs an interactive shell on standard input or evaluates one source file. In
 * shell mode each typed line is evaluated against a shared Context and non-null results are
 * printed. In file mode the file is read in the given or default encoding and evaluated once.
 * Failures print a message to standard error and exit with status 1 through abort.
 */
package org.seasar.nadejako.cli;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.seasar.nadejako.Nadejako;
import org.seasar.nadejako.core.Context;

public class Main {

  public static void main(String[] args) {
    Options options = buildOptions();
    CommandLineParser parser = new BasicParser();
    CommandLine commandLine = null;
    try {
      commandLine = parser.parse(options, args);
    } catch (ParseException e) {
      // A malformed command line does not go through abort; it ends the program as an unchecked
      // exception.
      throw new RuntimeException(e);
    }

    // Help takes precedence: usage is printed and the process exits with status 0 before any file
    // or encoding is examined.
    if (commandLine.hasOption("h")) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("nadejako <options> <filename>",
          options);
      System.exit(0);
    }

    String encoding = commandLine.getOptionValue("e");

    // Only the first positional argument is used as the file; any further arguments are ignored.
    if (commandLine.getArgs().length <= 0) {
      // ファイル未指定の場合は対話型シェルモードとして継続する.
      if (encoding != null) {
        abort("エンコードの指定はできません。");
      }
      evaluate();
    } else {
      // ファイル指定ありの時は指定されたファイルを読み込む.
      // エンコード未指定の場合はデフォルトのファイルエンコーディングを使用する.
      if (encoding == null) {
        encoding = System.getProperty("file.encoding");
      }
      String filename = commandLine.getArgs()[0];
      evaluate(filename, encoding);
    }
  }
  
  /**
   * One Context outlives the loop, so state set by one line stays visible to later lines; the loop
   * ends when readLine returns null at end of input.
   */
  private static void evaluate() {
    Context context = new Context();
    Nadejako nadejako = new Nadejako();
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    try {
      String line = null;
      while ((line = readLine(reader, "なでじゃこ > ")) != null) {
        Object result = nadejako.eval(line, context);
        if (result != null) {
          System.out.println(result);
        }
      }
    } catch (IOException e) {
      abort("ストリームの読み込みに失敗しました。");
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {}
      }
    }
  }
  
  private static String readLine(BufferedReader reader, String prompt) throws IOException {
    // The prompt is printed without a newline, so the user's input appears on the same line.
    System.out.print(prompt);
    return reader.readLine();
  }
  
  private static void evaluate(String filename, String encoding) {
    Nadejako nadejako = new Nadejako();
    Reader reader = null;
    try {
      // An unknown encoding name makes this constructor throw UnsupportedEncodingException; both
      // specific catches must stay before the IOException catch because they are its subclasses.
      reader = new InputStreamReader(new FileInputStream(filename), encoding);
      Context context = new Context();
      nadejako.eval(reader, context);
    } catch (FileNotFoundException e) {
      abort("指定されたファイルが見つかりません。");
    } catch (UnsupportedEncodingException e) {
      abort("指定されたエンコードが不正です。");
    } catch (IOException e) {
      abort("ファイルの読み込みに失敗しました。");
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * Never returns normally, because System.exit ends the process.
   */
  private static void abort(String message) {
    System.err.println(message);
    System.exit(1);
  }
  
  private static Options buildOptions() {
    Options options = new Options();
    
    // OptionBuilder keeps static state that each create call consumes, so an option's calls must
    // stay grouped directly before its create.
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("encoding");
    OptionBuilder.withDescription("ソースファイルが使用するエンコーディングを指定する");
    OptionBuilder.withLongOpt("encoding");
    options.addOption(OptionBuilder.create("e"));

    OptionBuilder.withDescription("ヘルプを表示する");
    OptionBuilder.withLongOpt("help");
    options.addOption(OptionBuilder.create("h"));
    
    return options;
  }
  
}
