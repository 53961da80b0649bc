package io.garsalix.dodd.example

import io.garsalix.dodd.sdk.{ConnectHelper, SDK}
import org.json4s.jackson.JsonMethods._

// Adds a range and a variability rule to the report datasource, then prints the rule catalog.
// Arguments: <back end URL> <token> <properties file>
object Example {
  def main(args: Array[String]): Unit = {
    val Array(url, token, propertiesFile) = args
    implicit val ch: ConnectHelper = new ConnectHelper(propertiesFile)
    val sdk = new SDK(url, token)
    sdk.addRule("report", "amount", sdk.range(Some(0), Some(1000)))
    sdk.addRule("report", "amount", sdk.variability(10, Some((3, sdk.BoundaryUnit.Days))))
    println(pretty(render(sdk.getRules())))
  }
}
