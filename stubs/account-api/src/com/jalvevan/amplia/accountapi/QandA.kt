package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLEncoder

/*
 * Surveys and trivia (QandA ids) and tips (getTT). A set is idQA, type (survey or trivia), name,
 * enable and its questions, each with its answers. storeResponse names no set: it is the one the
 * answered questions belong to. Tips are seeded as plain text and URL-encoded when answered.
 */
fun AccountApi.registerQandA() {
    val sets = seed("qanda")
    fun qaSet(id: String): JsonNode? = sets.firstOrNull { it["idQA"].asText() == id }
    val setOfQuestion = HashMap<String, JsonNode>()
    for (s in sets) for (q in s["questions"]) setOfQuestion[q["idQuestion"].asText()] = s

    // username -> idQA -> the user's responses to that set (idQuestion, idAnswer)
    val stored = HashMap<String, LinkedHashMap<String, List<ObjectNode>>>()

    // The responses for (idQuestion, idAnswer) picks, or null unless they answer each question of the set once.
    fun responsesFor(set: JsonNode, picks: List<Pair<String, String>>): List<ObjectNode>? {
        val qs = set["questions"]
        if (picks.size != qs.size() || picks.map { it.first }.toSet().size != picks.size) return null
        return picks.map { (qid, aid) ->
            val q = qs.firstOrNull { it["idQuestion"].asText() == qid } ?: return null
            val a = q["answers"].firstOrNull { it["idAnswer"].asText() == aid } ?: return null
            obj("idQuestion" to q["idQuestion"], "idAnswer" to a["idAnswer"])
        }
    }
    for (s in seed("qanda_responses")) {
        val set = qaSet(s["idQA"].asText())!!
        val picks = s["responses"].map { it["idQuestion"].asText() to it["idAnswer"].asText() }
        stored.getOrPut(s["username"].asText()) { LinkedHashMap() }[set["idQA"].asText()] =
            responsesFor(set, picks) ?: error("qanda_responses.json: bad responses for set ${s["idQA"]}")
    }

    val qanda = ids.getOrPut("QandA") { HashMap() }
    qanda["getQA"] = authed { r, _ ->
        val type = r.body.path("type").asText()
        result("ok", "qa" to sets.filter { it["type"].asText().equals(type, true) }
            .map { obj("idQA" to it["idQA"], "name" to it["name"], "enable" to it["enable"]) })
    }
    qanda["getQuestions"] = authed { r, _ ->
        val set = qaSet(r.body.path("idQA").asText())
        if (set == null) result("error", "message" to "unknown idQA")
        else result("ok", "qa_questions" to set["questions"].map { obj("idQuestion" to it["idQuestion"], "question" to it["question"]) })
    }
    // idQuestion: the question ids wanted (all of the set's when absent)
    qanda["getAnswers"] = authed { r, _ ->
        val set = qaSet(r.body.path("idQA").asText())
        val wanted = r.body.path("idQuestion").map { it.asText() }.toSet()
        if (set == null) result("error", "message" to "unknown idQA")
        else result("ok", "qa_answers" to set["questions"].filter { wanted.isEmpty() || it["idQuestion"].asText() in wanted }
            .flatMap { q -> q["answers"].map { a -> obj("idQuestion" to q["idQuestion"], "idAnswer" to a["idAnswer"],
                "answer" to a["answer"], "correct" to a.path("correct").asBoolean()) } })
    }
    // "answered": the sets this user answered, keyed "idQa"; with idQA also that set's "responses".
    qanda["getResponses"] = authed { r, u ->
        val mine = stored[u.username].orEmpty()
        val out = result("ok", "answered" to mine.keys.map { obj("idQa" to qaSet(it)!!["idQA"]) })
        val idQA = r.body.path("idQA").asText()
        if (idQA.isEmpty()) out
        else if (qaSet(idQA) == null) result("error", "message" to "unknown idQA")
        else out.set<JsonNode>("responses", om.valueToTree(mine[idQA].orEmpty()))
    }
    // responses: [{username, idQuestion, idAnswer}], one per question of one set
    qanda["storeResponse"] = authed { r, u ->
        val picks = r.body.path("responses").map { it.path("idQuestion").asText() to it.path("idAnswer").asText() }
        val set = picks.firstOrNull()?.let { setOfQuestion[it.first] }
        val responses = set?.let { responsesFor(it, picks) }
        val mine = stored.getOrPut(u.username) { LinkedHashMap() }
        if (set == null || responses == null) result("error", "message" to "responses must answer each question of one set once")
        else if (!set["enable"].asBoolean()) result("error", "message" to "this set is closed")
        else if (set["idQA"].asText() in mine) result("error", "message" to "already answered")
        else {
            mine[set["idQA"].asText()] = responses
            result("ok")
        }
    }

    val tips = seed("tips")
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    routes["getTT"] = authed { _, _ ->
        result("ok", "tts" to tips.map { obj("question" to enc(it["question"].asText()), "answer" to enc(it["answer"].asText())) })
    }
}
