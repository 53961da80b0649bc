/*
 * Runs the SDK against the in-memory BackEnd, which loads its data flows from
 * stubs/data-flow.json. JUnit makes a new instance for each test, so each test starts its own
 * server and stop closes it afterwards. The project, process and code-version ids come from the
 * same key classes the back end hashes, so the data-flow lookup can match them. The tests cover
 * sign-in, lineage reads, the rule lifecycle, the rule builders and addRule across lineages.
 */
package io.garsalix.dodd.sdk

import io.garsalix.dam.model.{CodeBasePK, CodeBaseRef, CodeVersionPK, ProcessPK, ProjectPK}
import io.garsalix.dodd.stub.BackEnd
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

class SDKTest {
  /**
   * Port 0 asks for any free port, and url reads the bound port back from the server address.
   */
  val server = BackEnd.start(0, "secret", "stubs/data-flow.json")
  val url = s"http://localhost:${server.getAddress.getPort}"
  val sdk = new SDK(url, "secret")
  val projectId = new ProjectPK("sales").guid()
  val processId = new ProcessPK("daily-report").guid()
  val codeVersion = new CodeVersionPK("1.4.0", new CodeBaseRef(Some(new CodeBasePK("git/sales/daily-report").guid()), None)).guid()

  @AfterEach
  def stop(): Unit = server.stop(0)

  /**
   * children of a missing path is Nil, so an answer without data or predicates gives an empty
   * list.
   */
  def predicates(answer: JValue): List[JValue] = (answer \ "data" \ "predicates").children

  @Test
  def signsInWithTheToken(): Unit = {
    // A fresh back end holds no predicates, so an empty array shows that the token got past
    // sign-in, while a wrong token gets the Unauthorized error body.
    assertEquals(JArray(Nil), sdk.getRules() \ "data" \ "predicates")
    assertEquals(JString("Unauthorized"), new SDK(url, "wrong").getRules() \ "error")
  }

  @Test
  def readsTheDataFlowOfAProcess(): Unit = {
    val flow = sdk.getLineagesInProject(projectId, processId, "production", codeVersion)
    assertEquals(List("orders", "customers", "report"), (flow \ "data" \ "nodes" \ "datasource" \ "name").values)
    assertEquals(2, (flow \ "data" \ "links").children.size)
    assertEquals(JArray(Nil), sdk.getLineagesInProject(projectId, processId, "test", codeVersion) \ "data" \ "links")
  }

  @Test
  def createsUpdatesAndDeletesARule(): Unit = {
    val created = sdk.createRule("ds-report", "lineage-orders", projectId, processId, "production", "montant €", sdk.range(Some(0), Some(10)))
    val uuid = (created \ "uuid").values.toString
    assertEquals(List(uuid), predicates(sdk.getRules()).map(_ \ "uuid").map(_.values))
    // Only max is given, so the stored arguments become just maxVal 5 and the earlier minVal 0 is
    // gone.
    sdk.updateRule(uuid, sdk.range(max = Some(5)))
    val List(rule) = predicates(sdk.getRulesForDs("ds-report", "lineage-orders", projectId, "production"))
    assertEquals(JString("Range"), rule \ "functionName")
    assertEquals(JString("montant €"), rule \ "fieldName")
    assertEquals(JObject("maxVal" -> JInt(5)), rule \ "arguments")
    sdk.deleteRule(uuid)
    assertEquals(Nil, predicates(sdk.getRulesForDs("ds-report", "lineage-orders", projectId, "production")))
  }

  @Test
  def buildsRangeAndVariabilityRules(): Unit = {
    assertEquals(("Range", Map("minVal" -> 1, "maxVal" -> 1)), sdk.range(Some(1), Some(1)))
    assertEquals(("Range", Map("minVal" -> 1)), sdk.range(Some(1)))
    // A min of 2 above a max of 1 must be rejected, while the equal bounds above are accepted.
    assertThrows(classOf[IllegalArgumentException], () => sdk.range(Some(2), Some(1)))
    assertEquals(("Variability", Map("variation" -> 10)), sdk.variability(10))
    assertEquals(("Variability", Map("variation" -> 10, "boundary" -> Map("unit" -> "Days", "value" -> 3))),
      sdk.variability(10, Some((3, sdk.BoundaryUnit.Days))))
  }

  @Test
  def addsARuleOnEachLineageOfADatasource(): Unit = {
    implicit val ch: ConnectHelper = ConnectHelperTest.helper("dam.activity.projects=sales",
      "dam.activity.explicit.process.name=daily-report", "dam.activity.environment=production",
      "dam.activity.code.version=1.4.0", "dam.activity.code.repository=git/sales/daily-report")
    sdk.addRule("report", "amount", sdk.range(Some(0)))
    // A second range on the same field is expected to replace the first, so each of the two
    // lineages feeding report ends with minVal 1.
    sdk.addRule("report", "amount", sdk.range(Some(1)))
    val rules = predicates(sdk.getRules())
    assertEquals(List("lineage-orders", "lineage-customers"), rules.map(_ \ "lineageId").map(_.values))
    assertEquals(List(JInt(1), JInt(1)), rules.map(_ \ "arguments" \ "minVal"))
    sdk.addRule("report", "amount", sdk.variability(5))
    // A variability rule on the same field adds one more rule per lineage: 2 + 2 = 4.
    assertEquals(4, predicates(sdk.getRules()).size)
    assertThrows(classOf[NoSuchElementException], () => sdk.addRule("unknown", "amount", sdk.range(Some(0))))
  }
}
