/*
 * Checks the defaulting getters from `veltelix.config.typesafe`. The "auto" value and missing keys
 * fall back to the given default, a missing list yields the default sequence, and `getString` can
 * return a null default.
 */
package veltelix.config

import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import veltelix.config.typesafe._

class ConfigImprovementsTest {

  @Test def defaultsApplyOnlyWhenAbsentOrAuto(): Unit = {
    val config = ConfigFactory.parseString("a = 3, b = auto, list = [x, y]")
    assertEquals((3, 7, 7), (config.getAutoInt("a", 7), config.getAutoInt("b", 7), config.getAutoInt("c", 7)))
    assertEquals((List("x", "y"), Nil), (config.getStringSeq("list", Nil), config.getStringSeq("none", Nil)))
    // The numeric value 3 is read back as the string "3".
    assertEquals(("3", null), (config.getString("a", "d"), config.getString("none", null)))
  }
}
