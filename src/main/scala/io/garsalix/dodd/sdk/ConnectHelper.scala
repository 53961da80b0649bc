package io.garsalix.dodd.sdk

import java.io.FileInputStream
import java.util.Properties
import scala.collection.JavaConverters._
import scala.util.Try

class ConnectHelper(propertiesFile: String = "./application.properties") {

  private val _properties: collection.mutable.Map[String, Any] = {
    val p = new Properties()
    val in = new FileInputStream(propertiesFile)
    try p.load(in) finally in.close()
    val m = collection.mutable.Map.empty[String, Any]
    // values are read as Boolean, Int or Long where possible, else kept as String
    m ++= p.asScala.mapValues{ v => Try{ v.toBoolean }.orElse(Try{v.toInt}).orElse(Try{v.toLong}).getOrElse(v)}
    m
  }

  /**
   * Unchecked cast: a wrong T fails only where the value is used.
   */
  def get[T](key: String): Option[T] = properties.get(key).map(_.asInstanceOf[T])

  if (!_properties.contains("dam.activity.user")) {
    _properties.put("dam.activity.user", sys.env.get("USER").orElse(sys.props.get("user.name")).getOrElse("Unknown"))
  }

  if (!_properties.contains("dam.activity.code.maintainers")) {
    // Relies on the user default above having already set this key.
    _properties.put("dam.activity.code.maintainers", List(_properties("dam.activity.user")))
  }

  _properties.get("dam.activity.projects").foreach { ps =>
    _properties.put("dam.activity.projects", ps.toString.split(","))
  }

  /**
   * Lazy so the defaults set above are included; empty-string values are dropped.
   */
  lazy val properties: Map[String, Any] = _properties.toMap.filterNot(_._2 == "")

}
