// Stand-in for the data-observability back end that SDK calls, kept in memory. Its sign-in is only
// a plain stand-in: the token check and a session cookie. Start: BackEnd <port> <token> <data-flow.json>
package io.garsalix.dodd.stub

import java.io.File
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.util.UUID

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.garsalix.dam.model.{CodeBasePK, CodeBaseRef, CodeVersionPK, ProcessPK, ProjectPK}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

/**
 * Runs a loopback-only HTTP server that reads data flows from a JSON file and keeps predicates in
 * memory, each under a random UUID. Every route except the auth callback needs the session cookie,
 * which that callback sets when the token header matches. A data flow is found by comparing its
 * computed ids with the query parameters. PUT changes only functionName and arguments, and an
 * unknown route or UUID gives 404.
 */
object BackEnd {

  def start(port: Int, token: String, dataFile: String): HttpServer = {
    val flows = parse(new File(dataFile)).children
    val predicates = collection.mutable.LinkedHashMap.empty[String, JValue]
    val session = UUID.randomUUID().toString
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)

    def ids(flow: JValue): List[String] = {
      val name = (key: String) => (flow \ key).values.toString
      List(new ProjectPK(name("project")).guid(), new ProcessPK(name("process")).guid(), name("environment"),
        new CodeVersionPK(name("codeVersion"), new CodeBaseRef(Some(new CodeBasePK(name("codeRepository")).guid()), None)).guid())
    }
    def data(d: JValue) = (200, JObject("data" -> d))

    server.createContext("/", (ex: HttpExchange) => {
      val query = Option(ex.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2))
        .map(kv => kv(0) -> URLDecoder.decode(kv.lift(1).getOrElse(""), "UTF-8")).toMap
      val body = scala.io.Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString
      val signedIn = Option(ex.getRequestHeaders.getFirst("Cookie")).exists(_.contains(s"session=$session"))
      val unauthorized = (401, JObject("error" -> JString("Unauthorized")))
      val (status, answer) = (ex.getRequestMethod, ex.getRequestURI.getPath.split("/").toList.drop(1)) match {
        case ("POST", List("api", "auth", "callback")) =>
          if (ex.getRequestHeaders.getFirst("X-External-App-Token") != token) unauthorized
          else { ex.getResponseHeaders.add("Set-Cookie", s"session=$session; Path=/"); (200, JObject()) }
        case _ if !signedIn => unauthorized
        case ("GET", "business" :: "api" :: "views" :: "v1" :: "project-catalog" :: "process" :: "data-flow" :: Nil) =>
          val flow = flows.find(ids(_) == List("projectId", "processId", "environment", "codeVersionId").map(query.getOrElse(_, "")))
          data(("nodes" -> flow.map(_ \ "nodes").getOrElse(JArray(Nil))) ~ ("links" -> flow.map(_ \ "links").getOrElse(JArray(Nil))))
        case ("GET", "business" :: "api" :: "v1" :: "performance" :: "data" :: ds :: lineage :: Nil) =>
          data("predicates" -> predicates.values.filter(p => p \ "datasourceId" == JString(ds) && p \ "lineageId" == JString(lineage)).toList)
        case ("GET", "business" :: "api" :: "views" :: "v1" :: "predicate-catalog" :: Nil) =>
          data("predicates" -> predicates.values.toList)
        case ("POST", "business" :: "api" :: "v1" :: "predicates" :: Nil) =>
          val uuid = UUID.randomUUID().toString
          predicates(uuid) = parse(body) merge JObject("uuid" -> JString(uuid))
          (200, predicates(uuid))
        case ("PUT", "business" :: "api" :: "v1" :: "predicates" :: uuid :: Nil) if predicates.contains(uuid) =>
          val update = parse(body)
          predicates(uuid) = predicates(uuid).transformField { case (k, _) if k == "functionName" || k == "arguments" => (k, update \ k) }
          (200, predicates(uuid))
        case ("DELETE", "business" :: "api" :: "v1" :: "predicates" :: uuid :: Nil) if predicates.contains(uuid) =>
          (200, predicates.remove(uuid).get)
        case _ => (404, JObject("error" -> JString("Not found")))
      }
      val bytes = compact(render(answer)).getBytes("UTF-8")
      ex.getResponseHeaders.add("Content-Type", "application/json")
      ex.sendResponseHeaders(status, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val Array(port, token, dataFile) = args
    start(port.toInt, token, dataFile)
    println(s"Back end stand-in listening on port $port")
  }
}
