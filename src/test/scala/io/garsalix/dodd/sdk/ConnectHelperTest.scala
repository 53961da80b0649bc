/*
 * Checks how ConnectHelper reads a properties file: each test writes its lines to a fresh
 * temporary file through helper and builds a ConnectHelper from it. The tests expect values typed
 * as Boolean, Int or Long, empty values left out, and dam.activity.projects split on commas. They
 * also expect the activity user and maintainers to be filled in from the environment unless the
 * file gives them.
 */
package io.garsalix.dodd.sdk

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object ConnectHelperTest {
  def helper(lines: String*): ConnectHelper = {
    val file = Files.createTempFile("connect", ".properties")
    Files.write(file, lines.mkString("\n").getBytes("UTF-8"))
    new ConnectHelper(file.toString)
  }
}

class ConnectHelperTest {
  import ConnectHelperTest.helper

  @Test
  def readsTypedValuesAndDefaults(): Unit = {
    val ch = helper("flag=true", "count=42", "big=9999999999", "name=orders", "empty=", "dam.activity.projects=a,b")
    assertEquals(true, ch.properties("flag"))
    assertEquals(42, ch.properties("count"))
    // 9999999999 is above Int.MaxValue (2147483647), so it is expected back as a Long rather than
    // an Int.
    assertEquals(9999999999L, ch.properties("big"))
    assertEquals("orders", ch.properties("name"))
    assertFalse(ch.properties.contains("empty"))
    assertArrayEquals(Array[AnyRef]("a", "b"), ch.properties("dam.activity.projects").asInstanceOf[Array[AnyRef]])
    assertEquals(Some(42), ch.get[Int]("count"))
    val user = sys.env.get("USER").orElse(sys.props.get("user.name")).getOrElse("Unknown")
    assertEquals(user, ch.properties("dam.activity.user"))
    assertEquals(List(user), ch.properties("dam.activity.code.maintainers"))
  }

  @Test
  def keepsGivenUserAndMaintainers(): Unit = {
    val ch = helper("dam.activity.user=alice", "dam.activity.code.maintainers=bob")
    assertEquals("alice", ch.properties("dam.activity.user"))
    assertEquals("bob", ch.properties("dam.activity.code.maintainers"))
  }
}
