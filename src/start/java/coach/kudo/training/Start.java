package coach.kudo.training;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, with the web layer played from the file that the
 * system property "calls" names, one "Plugin.method {json options}" a line. Each message that the
 * bridge sends back to the web view is printed, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    WebLayer web = WebLayer.start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] call = line.split("[. ]", 3);
      web.call(call[0], call[1], call.length > 2 ? call[2] : "{}");
      for (JSObject message : web.messages()) {
        System.out.println(message);
      }
    }
  }
}
