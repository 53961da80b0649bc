// Stand-in for the maker's model library (io.garsalix.dam.model), which no registry serves:
// only the keys that SDK.addRule builds. guid() is a name-based UUID of the class name and the fields.
package io.garsalix.dam.model

import java.util.UUID

abstract class PK(fields: Any*) {
  def guid(): String = UUID.nameUUIDFromBytes((getClass.getName +: fields).mkString("|").getBytes("UTF-8")).toString
}

class ProjectPK(name: String) extends PK(name)

class ProcessPK(name: String) extends PK(name)

class CodeBasePK(location: String) extends PK(location)

class CodeBaseRef(val id: Option[String], codeBase: Option[CodeBasePK])

class CodeVersionPK(version: String, codeBaseRef: CodeBaseRef) extends PK(version, codeBaseRef.id)
