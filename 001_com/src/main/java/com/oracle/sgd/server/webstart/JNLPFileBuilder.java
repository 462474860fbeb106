/*
 * Produces JNLP text by filling a template resource with a code base and an encoded argument
 * string. readJNLPTemplateFile loads the template once and caches it in a static field shared by
 * all instances; generateJNLP substitutes both placeholders, and generateJNLPArguments joins the
 * map into key=value pairs before Base64.encode. A missing or unreadable template makes
 * generateJNLP return null.
 */
package com.oracle.sgd.server.webstart;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.tta.server.soapcommands.SOAPCommandsLogPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class JNLPFileBuilder
{
  public static final String PLACEHOLDER_CODEBASE = "@@CODEBASE@@";
  public static final String PLACEHOLDER_ARGUMENTS = "@@ARGUMENTS@@";

  private static final String JNLP_FILE_TEMPLATE = "APPLICATION_TEMPLATE.jnlp";
  private static final String NEWLINE = "\n";
  private static final String ARGUMENT_SEPARATOR = ",";
  private static final String ARGUMENT_VALUE_SEPARATOR = "=";
  /**
   * Null until a read succeeds; a missing or failed read is retried on the next call.
   */
  private static String jnlpFileTemplate;

  /**
   * Synchronized so concurrent first calls read and cache the file once.
   */
  private static synchronized String readJNLPTemplateFile()
  {
    if (jnlpFileTemplate != null)
    {
      return jnlpFileTemplate;
    }

    try
    {
      // A relative name, resolved against this class's package.
      InputStream input =
                 JNLPFileBuilder.class.getResourceAsStream(JNLP_FILE_TEMPLATE);
      if (input == null)
      {
        return null;
      }

      StringBuilder stringBuilder = new StringBuilder();
      // No charset is given, so the platform default decodes the file.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
              input)))
      {
        for (String line = reader.readLine(); line != null; line = reader.
                readLine())
        {
          // readLine strips line endings, so every line, the last included, is ended with a
          // newline.
          stringBuilder.append(line).append(NEWLINE);
        }
      }

      jnlpFileTemplate = stringBuilder.toString();

      return jnlpFileTemplate;
    }
    catch(IOException e)
    {
      SOAPCommandsLogPolicy.POLICY.failedToReadJNLPTemplate(e);
    }

    return null;
  }
  
  /**
   * A null codeBase becomes an empty string, and a null or empty map leaves the arguments
   * placeholder empty; every occurrence of each placeholder is replaced.
   */
  public String generateJNLP(String codeBase, Map<String, String> arguments)
  {
    String template = readJNLPTemplateFile();
    if (template == null)
    {
      return null;
    }
    // replace substitutes literally, so a "$" or "\" in the code base or encoded arguments is
    // copied as is.
    return template.replace(PLACEHOLDER_CODEBASE,
            codeBase != null ? codeBase : "").replace(PLACEHOLDER_ARGUMENTS,
            generateJNLPArguments(arguments));
  }

  private String generateJNLPArguments(Map<String, String> arguments)
  {
    // Returning here also ensures the builder ends with a comma for the later deleteCharAt.
    if (arguments == null || arguments.isEmpty())
    {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    // Pairs follow the map's iteration order, and a null value appends as the text null. Example:
    // {a=1, b=2} gives a=1,b=2.
    arguments.forEach((k, v) ->
    {
      builder.append(k).append(ARGUMENT_VALUE_SEPARATOR).
              append(v).append(ARGUMENT_SEPARATOR);
    });

    // Drop the trailing separator
    builder.deleteCharAt(builder.length() - 1);

    // getBytes uses the platform default charset before encoding.
    return Base64.encode(builder.toString().getBytes());
  }
}
