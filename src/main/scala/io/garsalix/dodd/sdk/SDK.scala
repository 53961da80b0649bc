/*
 * Wraps an HTTP JSON API for managing data-quality rules, which the API calls predicates, on
 * datasources inside lineages. The constructor logs in once with the token; the session cookie
 * lands in a cookie store that the shared builder reuses, so every later client from send carries
 * it. Helpers such as range and variability build a Rule, a pair of function name and argument
 * map. addRule reads ids from the ConnectHelper properties, finds the datasource by name in the
 * project's data-flow graph, and then creates or updates that rule for the field on each lineage
 * linked to it.
 */
package io.garsalix.dodd.sdk

import java.nio.charset.StandardCharsets

import io.garsalix.dam.model.{CodeBasePK, CodeBaseRef, CodeVersionPK, ProcessPK, ProjectPK}
import org.apache.http.client.methods._
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{BasicCookieStore, HttpClientBuilder}
import org.apache.http.HttpResponse
import org.apache.http.util.EntityUtils
import org.json4s.{DefaultFormats, _}
import org.json4s.jackson.JsonMethods._
import org.json4s.jackson.Serialization.write

/**
 * Building an instance performs the login request right away, so the server must be reachable at
 * url.
 */
class SDK(url: String, pat: String) {
  implicit val formats = DefaultFormats

  val httpCookieStore = new BasicCookieStore()
  val builder = HttpClientBuilder.create().setDefaultCookieStore(httpCookieStore);
  val httpClient = builder.build()

  // Authenticate with the token; the session cookie is kept in httpCookieStore for later requests
  val request = new HttpPost(url + "/api/auth/callback?client_name=ExternalAppTokenClient")
  request.addHeader("X-External-App-Token", pat);
  httpClient.execute(request)
  // The login response body is never read. The builder and its cookie store stay usable after this
  // client closes.
  httpClient.close()

  def getJson(response: HttpResponse): JObject = {
    val json = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
    // The cast throws ClassCastException if the response body is a JSON array or a scalar rather
    // than an object.
    parse(json).asInstanceOf[JObject]
  }

  def send(method: String, path: String, payload: Option[Map[String, Any]] = None, json:Boolean = true): JObject = {
    // Each call builds and closes its own client from the shared builder, so it sends the session
    // cookie from the constructor's login.
    val client = builder.build()
    val urlPath = s"$url$path"
    try {
      val req:HttpUriRequest = method match {
        case "GET" => new HttpGet(urlPath)
        case "DELETE" => new HttpDelete(urlPath)
        case _ => {
          // Any method other than GET, DELETE, POST or PUT fails here with a MatchError.
          val req:HttpEntityEnclosingRequestBase = method match {
            case "POST" => new HttpPost(urlPath)
            case "PUT" => new HttpPut(urlPath)
          }
          // With no payload, the request goes out with no body and no Content-type header.
          payload.foreach(p => {
            req.setHeader("Content-type", "application/json; charset=UTF-8")
            req.setEntity(new StringEntity(write(p), StandardCharsets.UTF_8))
          })
          req
        }
      }
      val response = client.execute(req)
      // With json set to false, the body is not read and an empty JObject is returned instead.
      if (json) {
        getJson(response)
      } else {
        JObject()
      }
    } finally {
      client.close()
    }
  }

  def getLineagesInProject(project: String, process:String, env: String, cv: String): JObject = {
    send("GET",
      s"/business/api/views/v1/project-catalog/process/data-flow?projectId=$project&processId=$process&logical=true&environment=$env&codeVersionId=$cv"
    )
  }

  def getRulesForDs(dsId: String, lineageId: String, projectId: String, env: String): JObject = {
    send("GET",
      s"/business/api/v1/performance/data/$dsId/$lineageId?projectId=$projectId&logical=true&environment=$env"
    )
  }

  def getRules(): JObject = {
    send("GET", "/business/api/views/v1/predicate-catalog")
  }

  /**
   * This pair is the function name and its arguments, and it maps to functionName and arguments in
   * the request payload.
   */
  type Rule = (String, Map[String, Any])

  def createRule(lds_id: String, lineage_id: String, project_id: String, process_id: String,  env_name: String, field_name:String, fun: Rule): JObject = {
    send(
      "POST",
      "/business/api/v1/predicates",
      Some(Map(
        "context" -> "DATA_STATS",
        "datasourceId" -> lds_id,
        "lineageId" -> lineage_id,
        "projectId" -> project_id,
        "processId" -> process_id,
        "environment" -> env_name,
        "isLogical" -> true,
        "fieldName" -> field_name,
        "functionName" -> fun._1,
        "arguments" -> fun._2)
      )
    )
  }

  /**
   * The response body is not parsed, so the caller gets an empty JObject.
   */
  def updateRule(rule: String, fun:Rule) = {
    send(
      "PUT",
      s"/business/api/v1/predicates/${rule}" ,
      Some(Map("functionName" -> fun._1,
        "arguments" -> fun._2)
      ),
      json = false
    )
  }

  def deleteRule(rule: String) = {
    send(
      "DELETE",
      s"/business/api/v1/predicates/${rule}"
    )
  }

  /**
   * For example, range(Some(1), None) gives ("Range", Map("minVal" -> 1)). An equal min and max
   * are allowed.
   */
  def range(min:Option[Int] = None,max:Option[Int] = None): Rule = {
    if (min.isDefined && max.isDefined && (min.get > max.get)) {
      throw new IllegalArgumentException("Range error: max cannot be smaller than min")
    }
    ("Range",
      Map[String, Option[Int]]("minVal" -> min, "maxVal" -> max)
        .filter{ case (k,v) => v.isDefined}
        .mapValues(_.get)
    )
  }

  object BoundaryUnit extends Enumeration {
    type BoundaryUnit = Value
    val Hours, Days, Weeks, Months, NumberOfRuns = Value
  }

  /**
   * For example, variability(10, Some((3, BoundaryUnit.Days))) gives ("Variability",
   * Map("variation" -> 10, "boundary" -> Map("unit" -> "Days", "value" -> 3))).
   */
  def variability(variation: Int, boundary:Option[(Int,BoundaryUnit.BoundaryUnit)] = None): Rule = {
    ("Variability", Map[String, Any]("variation" -> variation)
      ++ boundary.map(b => Map[String, Any]("boundary" -> Map[String, Any]("unit" -> b._2.toString, "value" -> b._1))).getOrElse(Map.empty)
    )
  }

  def addRule(dsName:String, fieldName: String, rule: Rule)(implicit ch:ConnectHelper) = {
    // The projects property must hold an Array[String], and only its first entry is used.
    val projectId = new ProjectPK(ch.properties("dam.activity.projects").asInstanceOf[Array[String]].head).guid()
    val processId = new ProcessPK(ch.properties("dam.activity.explicit.process.name").toString).guid()
    val env = ch.properties("dam.activity.environment").toString
    val version = ch.properties("dam.activity.code.version").toString
    val codeVersion = new CodeVersionPK(version, new CodeBaseRef(Some(new CodeBasePK(ch.properties("dam.activity.code.repository").toString).guid()), None)).guid()

    val lineages = getLineagesInProject(projectId, processId, env, codeVersion)
    // The call to head throws if no datasource node has the name dsName.
    val ldsId = ((lineages \ "data" \ "nodes" \ "datasource")
      .filter(x => x \ "name" == JString(dsName)).head \ "id").values.toString
    // This keeps every link where the datasource is either the source or the target, and collects
    // each link's lineage id.
    val lineageIds = (lineages \ "data" \ "links")
      .filter(l => ((l \ "sourceDatasourceId" == JString(ldsId)) | (l \ "targetDatasourceId" == JString(ldsId))) )
      .map(x => x \ "lineage" \ "id")
      .map(x => x.values.toString)
    lineageIds.foreach(lineageId => {
      // The first predicate with the same function name and field is updated through its uuid. If
      // none exists, a new rule is created for this lineage.
      val rules = getRulesForDs(ldsId, lineageId, projectId, env)
      (rules \ "data" \ "predicates")
        .filter(p => p \ "functionName" == JString(rule._1))
        .find(p => p \ "fieldName" == JString(fieldName)) match {
        case None => createRule(ldsId, lineageId, projectId, processId, env, fieldName, rule)
        case Some(x) => {
          updateRule((x \ "uuid").values.toString, rule)
        }
      }
    })
  }
}
