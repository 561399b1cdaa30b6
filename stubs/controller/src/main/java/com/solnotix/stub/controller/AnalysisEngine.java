package com.solnotix.stub.controller;

import com.solnotix.controller.ExternalLink;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.services.analysis.Occurrence;
import com.solnotix.controller.services.analysis.Range;
import com.solnotix.controller.services.analysis.Severity;
import com.solnotix.controller.v1.services.analysis.Component;
import com.solnotix.controller.v1.services.analysis.Issue;
import com.solnotix.controller.v1.services.analysis.IssueId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vendor.com.google.protobuf.Timestamp;

/**
 * Stands in for the controller's analysis engines: line rules in place of the SAST engines (Coverity,
 * Sigma) and the dependencies declared in manifests in place of the SCA engine (Black Duck). Results
 * follow the files given; nothing is looked up anywhere else.
 *
 * SAST: each rule is a regular expression tried on every line of a .java, .py or .js file; each
 * matching line gives one issue with the rule's checker type, severity and CWE, the file, the line
 * (1-based) and one main event whose range is the match (1-based columns).
 * <pre>
 *   HARDCODED_CREDENTIALS  High    CWE-798  password/passwd/pwd/secret/api_key/token assigned a string literal
 *   OS_CMD_INJECTION       High    CWE-78   Runtime.getRuntime().exec(, new ProcessBuilder(, os.system(, os.popen(,
 *                                           subprocess.call|run|Popen|check_output(, child_process exec/execSync(
 *   SQL_INJECTION          High    CWE-89   a string literal starting with SELECT/INSERT/UPDATE/DELETE joined with +
 *   WEAK_HASH              Medium  CWE-328  MD5 or SHA-1 asked for by name (MessageDigest, hashlib, createHash, DigestUtils)
 *   CODE_INJECTION         Medium  CWE-95   eval(
 * </pre>
 * SCA: pom.xml, the one manifest read: one component per {@code <dependency>} outside
 * {@code <dependencyManagement>} and {@code <plugin>} (groupId:artifactId and version as written),
 * severity Unknown, no vulnerabilities, licences or upgrade advice, at the line of its version (or of
 * its name when none is written).
 * Ids are digests of the rule (or component name), the file and the line's text: they stay the same
 * while the code does.
 */
final class AnalysisEngine {

  record Rule(String type, String name, Severity severity, int cwe, String category, Pattern pattern,
              String description, String remediation) {
  }

  static final List<Rule> RULES = List.of(
      new Rule("HARDCODED_CREDENTIALS", "Hard-coded credentials", Severity.High, 798, "Security best practices violations",
          Pattern.compile("(?i)\\b(?:password|passwd|pwd|secret|api_?key|token)\\w*\\s*[:=]\\s*[\"'][^\"']+[\"']"),
          "A credential is written in the source as a string literal.",
          "Read the credential from a protected configuration store or the environment at run time."),
      new Rule("OS_CMD_INJECTION", "OS command execution", Severity.High, 78, "Command injection",
          Pattern.compile("Runtime\\.getRuntime\\(\\)\\.exec\\s*\\(|\\bnew\\s+ProcessBuilder\\s*\\(|\\bos\\.(?:system|popen)\\s*\\("
              + "|\\bsubprocess\\.(?:call|run|Popen|check_output)\\s*\\(|\\bchild_process\\.exec(?:Sync)?\\s*\\("),
          "An operating system command is run; if any part of it comes from outside, an attacker may run commands of their own.",
          "Avoid running commands; otherwise pass a fixed program and validated arguments, never a shell string."),
      new Rule("SQL_INJECTION", "SQL built by string concatenation", Severity.High, 89, "SQL injection",
          Pattern.compile("(?i)\"\\s*(?:select|insert|update|delete)\\b[^\"]*\"\\s*\\+|'\\s*(?:select|insert|update|delete)\\b[^']*'\\s*\\+"),
          "An SQL statement is built by joining strings; values joined into it can change the statement.",
          "Use a prepared statement with parameters for every value."),
      new Rule("WEAK_HASH", "Weak hash algorithm", Severity.Medium, 328, "Weak cryptography",
          Pattern.compile("(?i)MessageDigest\\.getInstance\\s*\\(\\s*\"(?:MD5|SHA-?1)\"|\\bhashlib\\.(?:md5|sha1)\\s*\\("
              + "|createHash\\s*\\(\\s*['\"](?:md5|sha1)['\"]|DigestUtils\\.(?:md5|sha1)\\w*\\s*\\("),
          "MD5 and SHA-1 are broken: collisions can be found.",
          "Use SHA-256 or stronger; for passwords use a password hashing function."),
      new Rule("CODE_INJECTION", "Dynamic code evaluation", Severity.Medium, 95, "Code injection",
          Pattern.compile("(?<![\\w.])eval\\s*\\("),
          "A string is evaluated as code; if any part of it comes from outside, an attacker may run code of their own.",
          "Do not evaluate strings as code; parse data with a parser meant for it."));

  static final Set<String> SOURCE_EXTENSIONS = Set.of("java", "py", "js");

  static final String MANIFEST = "pom.xml";

  private AnalysisEngine() {
  }

  static boolean isSource(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot > 0 && SOURCE_EXTENSIONS.contains(fileName.substring(dot + 1).toLowerCase());
  }

  static List<Issue> sast(String path, String text, LicensedToolsConfig.Type tool, Timestamp now) {
    List<Issue> issues = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    String[] lines = text.split("\r\n|\r|\n", -1);
    for (int i = 0; i < lines.length; i++) {
      for (Rule rule : RULES) {
        Matcher m = rule.pattern().matcher(lines[i]);
        if (!m.find()) {
          continue;
        }
        String id = uniqueId(ids, rule.type() + "|" + path + "|" + lines[i].trim());
        Range range = Range.newBuilder()
            .setStart(Range.Position.newBuilder().setLine(i + 1).setColumn(m.start() + 1))
            .setEnd(Range.Position.newBuilder().setLine(i + 1).setColumn(m.end() + 1)).build();
        Occurrence occurrence = Occurrence.newBuilder()
            .setType(Occurrence.Type.newBuilder().setType(rule.type()).setName(rule.name())
                .setDescription(rule.description()).setLocalEffect(rule.description()).setCategory(rule.category())
                .addExternalLinks(ExternalLink.newBuilder().setLinkType("CWE").setDisplayText("CWE-" + rule.cwe())
                    .setUrl("https://cwe.mitre.org/data/definitions/" + rule.cwe() + ".html")))
            .setFilePath(path).setLineNumber(i + 1).setRemediationAdvice(rule.remediation())
            .addEvents(Event.newBuilder().setEventType(Event.Type.MainEvent)
                .setEventDescription(rule.name() + ": " + m.group().trim()).setFilePath(path).setLineNumber(i + 1)
                .setLocation(range))
            .build();
        issues.add(issue(tool, LicensedToolsConfig.ToolDomainType.SAST, now)
            .setCoverity(Issue.Coverity.newBuilder().setIssueId(id).setSeverity(rule.severity()).addOccurrences(occurrence))
            .build());
      }
    }
    return issues;
  }

  static List<Issue> sca(String path, String text, Timestamp now) {
    List<Issue> issues = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (String[] dep : pom(text)) {
      String name = dep[0];
      String version = dep[1];
      int line = Integer.parseInt(dep[2]);
      IssueId id = IssueId.newBuilder().setId(uniqueId(ids, "component|" + path + "|" + name)).build();
      Component.Location location = Component.Location.newBuilder().setPath(path).setLineNumber(line).build();
      issues.add(issue(LicensedToolsConfig.Type.Blackduck, LicensedToolsConfig.ToolDomainType.SCA, now)
          .setComponent(Component.newBuilder().setId(id).setName(name).setVersion(version)
              .setDescription("Component: " + name + (version.isEmpty() ? "" : " " + version))
              .setComponentSeverity(Severity.Unknown)
              .addOccurrences(Component.ComponentOccurrence.newBuilder().setOccurrenceId(id).setName(name)
                  .setVersion(version).setReferenceStyle(Component.ReferenceStyle.Direct).setLocation(location)))
          .build());
    }
    return issues;
  }

  private static Issue.Builder issue(LicensedToolsConfig.Type tool, LicensedToolsConfig.ToolDomainType domain, Timestamp now) {
    return Issue.newBuilder().setTool(LicensedToolsConfig.newBuilder().setType(tool).setToolDomain(domain))
        .setSource(com.solnotix.controller.services.analysis.Issue.Source.SingleFile).setFirstDetected(now).setLastDetected(now);
  }

  private static final Pattern POM_TAG =
      Pattern.compile("<(/?)(dependencyManagement|plugin|dependency|groupId|artifactId|version)\\b[^>]*>([^<]*)");

  /** {name, version, line} for each dependency of a pom.xml. */
  private static List<String[]> pom(String text) {
    // Comments are blanked out, keeping line breaks so that offsets still give line numbers.
    Matcher comments = Pattern.compile("(?s)<!--.*?-->").matcher(text);
    StringBuilder sb = new StringBuilder();
    while (comments.find()) {
      comments.appendReplacement(sb, comments.group().replaceAll("[^\n]", " "));
    }
    text = comments.appendTail(sb).toString();
    List<String[]> deps = new ArrayList<>();
    int managed = 0;
    int plugin = 0;
    String group = null;
    String artifact = null;
    String version = null;
    int line = 0;
    boolean inDependency = false;
    Matcher m = POM_TAG.matcher(text);
    while (m.find()) {
      boolean close = !m.group(1).isEmpty();
      String tag = m.group(2);
      String value = m.group(3).trim();
      switch (tag) {
        case "dependencyManagement" -> managed += close ? -1 : 1;
        case "plugin" -> plugin += close ? -1 : 1;
        case "dependency" -> {
          if (!close) {
            inDependency = true;
            group = artifact = version = null;
            line = lineOf(text, m.start());
          } else if (inDependency) {
            inDependency = false;
            if (managed == 0 && plugin == 0 && artifact != null) {
              deps.add(new String[] {(group == null ? "" : group + ":") + artifact, version == null ? "" : version,
                  String.valueOf(line)});
            }
          }
        }
        default -> {
          if (!inDependency || close) {
            break;
          }
          if (tag.equals("groupId")) {
            group = value;
          } else if (tag.equals("artifactId")) {
            artifact = value;
            line = version == null ? lineOf(text, m.start()) : line;
          } else {
            version = value;
            line = lineOf(text, m.start());
          }
        }
      }
    }
    return deps;
  }

  private static int lineOf(String text, int offset) {
    int line = 1;
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  /** A digest of the key; the same key again in a file gets "-2", and so on. */
  private static String uniqueId(Set<String> taken, String key) {
    String id = digest(key);
    String unique = id;
    for (int n = 2; !taken.add(unique); n++) {
      unique = id + "-" + n;
    }
    return unique;
  }

  static String digest(String key) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        hex.append(String.format("%02x", hash[i]));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
