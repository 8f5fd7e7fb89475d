/*
 * Robolectric tests that run MainActivity through its Compose UI and check both the screen and
 * what lands in the shared DataStore. A rule clears the store, then the activity launches, so any
 * data seeded with store() or ThemeStorage is only seen after restart() recreates the activity.
 * Saves happen asynchronously, so assertions on stored state poll with waitUntil rather than
 * reading once. Helpers find nodes by visible French text or content description, and compare row
 * order through on-screen bounds.
 */
package com.example.listecourses

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Needed for waitUntilAtLeastOneExists, which is marked experimental.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ListeCoursesTest {
    /**
     * A getter, so every helper asks ApplicationProvider for the same application context when it
     * runs.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    // The DataStore lives once per process: it is emptied before each test's activity starts.
    @get:Rule(order = 0)
    val emptyStore = object : ExternalResource() {
        override fun before() = runBlocking<Unit> { context.sharedDataStore.edit { it.clear() } }
    }

    /**
     * Order 1 makes the activity launch only after emptyStore has cleared the data, so it never
     * loads a previous test's list.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * New storage objects each call; they read through sharedDataStore, so they see what the
     * activity wrote.
     */
    private fun stored() = runBlocking { CoursesStorage(context).load() }
    private fun storedTags() = runBlocking { TagsStorage(context).load() }
    /**
     * first is the colour hex, second the font name, third the size in sp, as job10 and job11 read
     * them.
     */
    private fun theme() = ThemeStorage(context).let { runBlocking { Triple(it.getThemeColor(), it.getFont(), it.getFontSize()) } }

    /**
     * Writes both lists while the activity is already running; nothing shows until restart().
     */
    private fun store(items: List<ItemCourse>, tags: List<Tag> = emptyList()) = runBlocking {
        CoursesStorage(context).save(items)
        TagsStorage(context).save(tags)
    }

    // Closes and reopens the activity, then waits until the stored list is shown.
    private fun restart(vararg shown: String) {
        // Recreating rebuilds the activity, which loads the stored items, tags and theme again.
        rule.activityRule.scenario.recreate()
        // Waits for each name, because the reload finishes after recreate() returns.
        shown.forEach { rule.waitUntilAtLeastOneExists(hasText(it)) }
    }

    // "Ma liste" and the settings screen each have one text field.
    private fun field() = rule.onNode(hasSetTextAction())

    private fun add(nom: String) {
        field().performTextInput(nom)
        rule.onNodeWithText("Ajouter").performClick()
    }

    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(entry).performClick()
    }

    private fun back() = rule.onNodeWithContentDescription("Retour").performClick()

    /**
     * Reads the TextStyle Compose used to lay out that text; first() throws if the node gives no
     * layout.
     */
    private fun style(text: String): TextStyle {
        val layout = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the Text node itself, which owns the layout result, rather
        // than a merged parent row.
        rule.onNodeWithText(text, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        return layout.first().layoutInput.style
    }

    /**
     * Smaller top means higher on screen; tests compare two rows with it to check order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    /**
     * Tag names also appear as filter chips on the list, so this keeps only the copy inside the
     * dialog.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun job1_startShowsStoredArticlesTagsAndTheme() {
        store(listOf(ItemCourse(nom = "Pomme", tagId = "f")), listOf(Tag("f", "Fruits")))
        // Seeds the theme directly; the colour hex is checked later via the "Nettoyer" text
        // colour.
        runBlocking { ThemeStorage(context).run { setThemeColor("#64B5F6"); setFont("serif"); setFontSize(22f) } }
        restart("Pomme")
        rule.onNodeWithText("Ma liste").assertIsDisplayed()
        rule.onNodeWithText("Fruits").assertIsDisplayed()
        assertEquals(FontFamily.Serif, style("Pomme").fontFamily)
        assertEquals(22.sp, style("Pomme").fontSize)
        assertEquals(hexToColor("#64B5F6"), style("Nettoyer").color)
    }

    @Test
    fun job2_addTrimsPutsOnTopAndSaves() {
        // The padded name must be stored trimmed, as "Lait".
        add("  Lait  ")
        field().performTextInput("Pain")
        // The keyboard action must add just like the button does.
        field().performImeAction()
        // The newest article goes first, so stored order is Pain then Lait.
        rule.waitUntil { stored().map { it.nom } == listOf("Pain", "Lait") }
        restart("Pain", "Lait")
        assertTrue(top("Pain") < top("Lait"))
    }

    @Test
    fun job2_blankInputIsIgnored() {
        add("   ")
        // No checkbox row exists, so the blank input added nothing.
        rule.onNode(isToggleable()).assertDoesNotExist()
        assertEquals(emptyList<ItemCourse>(), stored())
    }

    @Test
    fun job3_tickGreysAndLocksTheRowThenUntick() {
        add("Lait")
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil { stored().single().achete }
        // A bought row's name is drawn grey.
        assertEquals(Color.Gray, style("Lait").color)
        // Clicking a bought row must not open the edit dialog.
        rule.onNodeWithText("Lait").performClick()
        rule.onNodeWithText("Modifier l'article").assertDoesNotExist()
        restart("Lait")
        // The ticked state survives a restart, and unticking clears achete in storage.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        rule.waitUntil { !stored().single().achete }
    }

    @Test
    fun job4_deleteOneArticle() {
        add("Lait")
        add("Pain")
        // Newest first gives rows Pain, Lait, so index 1 deletes Lait.
        rule.onAllNodesWithContentDescription("Supprimer")[1].performClick()
        rule.onNodeWithText("Lait").assertDoesNotExist()
        rule.waitUntil { stored().map { it.nom } == listOf("Pain") }
    }

    @Test
    fun job5_nettoyerRemovesEveryBoughtArticleEvenUnderAFilter() {
        store(
            listOf(
                ItemCourse(nom = "x", tagId = "a", achete = true),
                ItemCourse(nom = "y", tagId = "b", achete = true),
                ItemCourse(nom = "z", tagId = "a")
            ),
            listOf(Tag("a", "A"), Tag("b", "B"))
        )
        restart("x")
        // Filter A hides y, yet "Nettoyer" must still delete y because it is bought.
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("y").assertDoesNotExist()
        rule.onNodeWithText("Nettoyer").performClick()
        rule.waitUntil { stored().map { it.nom } == listOf("z") }
    }

    @Test
    fun job6_editNameAndComplementCutAt40() {
        add("Lait")
        rule.onNodeWithText("Lait").performClick()
        rule.onNode(hasSetTextAction() and hasText("Lait")).performTextReplacement("Lait bio")
        // The 45-character complement is stored whole.
        rule.onNodeWithText("Complément (libre)").performTextInput("Demi-écrémé en bouteille de verre, bien frais")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.waitUntil { stored().single().complement == "Demi-écrémé en bouteille de verre, bien frais" }
        assertEquals("Lait bio", stored().single().nom)
        restart("Lait bio")
        // The row shows the ✎ mark once an article has a complement.
        rule.onNodeWithText("✎").assertIsDisplayed()
        // The shown complement stops after "bien" and ends with an ellipsis.
        rule.onNodeWithText("Demi-écrémé en bouteille de verre, bien…").assertIsDisplayed()
    }

    @Test
    fun job6_cancelAndBlankNameLeaveTheArticle() {
        add("Lait")
        rule.onNodeWithText("Lait").performClick()
        rule.onNode(hasSetTextAction() and hasText("Lait")).performTextReplacement("Pain")
        // Cancelling drops the edited name.
        rule.onNodeWithText("Annuler").performClick()
        rule.onNodeWithText("Pain").assertDoesNotExist()
        rule.onNodeWithText("Lait").performClick()
        rule.onNode(hasSetTextAction() and hasText("Lait")).performTextReplacement("   ")
        // A blank name closes the dialog but keeps the old name "Lait".
        rule.onNodeWithText("Enregistrer").performClick()
        rule.onNodeWithText("Modifier l'article").assertDoesNotExist()
        rule.onNodeWithText("Lait").assertIsDisplayed()
        assertEquals(listOf("Lait"), stored().map { it.nom })
    }

    @Test
    fun job7_giveAnArticleATag() {
        store(listOf(ItemCourse(nom = "Pomme")), listOf(Tag("f", "Fruits")))
        restart("Pomme")
        rule.onNodeWithText("Pomme").performClick()
        // "sans" marks an article with no tag; clicking it opens the tag picker.
        inDialog("sans").performClick()
        rule.onNodeWithText("Choisir un tag").assertIsDisplayed()
        inDialog("Fruits").performClick()
        // Picking a tag closes the picker and puts its name in the dialog.
        rule.onNodeWithText("Choisir un tag").assertDoesNotExist()
        inDialog("Fruits").assertIsDisplayed()
        rule.onNodeWithText("Enregistrer").performClick()
        rule.waitUntil { stored().single().tagId == "f" }
    }

    @Test
    fun job8_filterByTagAndGroupInTagOrderUntaggedLast() {
        store(
            listOf(
                ItemCourse(nom = "rien"),
                ItemCourse(nom = "b1", tagId = "b"),
                ItemCourse(nom = "a1", tagId = "a"),
                ItemCourse(nom = "b2", tagId = "b")
            ),
            listOf(Tag("a", "A"), Tag("b", "B"))
        )
        restart("rien")
        // Groups follow tag list order (A before B) whatever the item order; inside a group stored
        // order holds (b1 before b2), and untagged rows come last.
        assertTrue(top("a1") < top("b1") && top("b1") < top("b2") && top("b2") < top("rien"))
        rule.onNodeWithText("B").performClick()
        rule.onNodeWithText("b2").assertIsDisplayed()
        rule.onNodeWithText("a1").assertDoesNotExist()
        // Filtering by a tag also hides untagged articles.
        rule.onNodeWithText("rien").assertDoesNotExist()
        // "Tous" removes the filter and brings every row back.
        rule.onNodeWithText("Tous").performClick()
        rule.onNodeWithText("rien").assertIsDisplayed()
    }

    @Test
    fun job9_menuQuitClosesTheApp() {
        menu("Quitter")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun job10_themeColourShowsOnMaListe() {
        menu("Paramètres")
        // The colour swatch's content description is its hex string.
        rule.onNodeWithContentDescription("#64B5F6").performClick()
        rule.waitUntil { theme().first == "#64B5F6" }
        back()
        rule.waitUntil { style("Nettoyer").color == hexToColor("#64B5F6") }
    }

    @Test
    fun job11_fontAndSizeShowOnTheRows() {
        add("Lait")
        menu("Paramètres")
        rule.onNodeWithText("mono").performClick()
        // The size slider is the only node with SetProgress; setting it to 24 must store 24f.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(24f) }
        // "mono" must store as the font name and show as FontFamily.Monospace.
        rule.waitUntil { theme().second == "mono" && theme().third == 24f }
        back()
        rule.waitUntil { style("Lait").fontFamily == FontFamily.Monospace && style("Lait").fontSize == 24.sp }
    }

    @Test
    fun job12_addAndRemoveTagsBlankIgnored() {
        menu("Paramètres")
        field().performTextInput("   ")
        rule.onNodeWithText("Ajouter").performClick()
        // No articles exist, so any "Supprimer" here would be a tag; none means the blank name was
        // ignored.
        rule.onNodeWithContentDescription("Supprimer").assertDoesNotExist()
        field().performTextInput(" Fruits ")
        rule.onNodeWithText("Ajouter").performClick()
        field().performTextInput("Légumes")
        rule.onNodeWithText("Ajouter").performClick()
        field().performTextInput("Pain")
        field().performImeAction()
        // Tags are appended in entry order and trimmed, unlike articles, which go on top.
        rule.waitUntil { storedTags().map { it.nom } == listOf("Fruits", "Légumes", "Pain") }
        // The settings screen scrolls, so the button is brought into view before the click.
        rule.onAllNodesWithContentDescription("Supprimer")[0].performScrollTo().performClick()
        rule.waitUntil { storedTags().map { it.nom } == listOf("Légumes", "Pain") }
        back()
        // The list screen's tag chips must reflect the removal.
        rule.waitUntilAtLeastOneExists(hasText("Légumes"))
        rule.onNodeWithText("Fruits").assertDoesNotExist()
    }

    @Test
    fun job13_clearTheList() {
        add("Lait")
        // Waits for the article to be saved first, so the clear is checked against stored data.
        rule.waitUntil { stored().isNotEmpty() }
        menu("Paramètres")
        rule.onNodeWithText("Vider la liste").performScrollTo().performClick()
        rule.waitUntil { stored().isEmpty() }
        back()
        // The restart shows the clear was persisted, not just hidden on screen.
        restart("Ma liste")
        rule.onNodeWithText("Lait").assertDoesNotExist()
    }

    @Test
    fun job14_backReturnsToMaListe() {
        menu("Paramètres")
        rule.onNodeWithText("Paramètres").assertIsDisplayed()
        back()
        rule.onNodeWithText("Ma liste").assertIsDisplayed()
        // "Vider la liste" exists only on the settings screen, so its absence confirms the screen
        // changed.
        rule.onNodeWithText("Vider la liste").assertDoesNotExist()
    }

    @Test
    fun job15_creditsShowBothImages() {
        menu("Crédits")
        rule.onNodeWithContentDescription("Ko-fi").assertIsDisplayed()
        rule.onNodeWithContentDescription("QR code PayPal").assertIsDisplayed()
        back()
        rule.onNodeWithText("Ma liste").assertIsDisplayed()
    }

    @Test
    fun hexToColorFallsBackToRoseSaumon() {
        // A #RRGGBB string maps to an opaque colour, and colorToHex turns it back into the same
        // uppercase string.
        assertEquals(Color(0xFF64B5F6), hexToColor("#64B5F6"))
        assertEquals("#64B5F6", colorToHex(hexToColor("#64B5F6")))
        // Three-digit, eight-digit and non-hex strings all give RoseSaumon instead of failing.
        listOf("#FFF", "#FF64B5F6", "#GGGGGG", "").forEach { assertEquals(RoseSaumon, hexToColor(it)) }
    }

    @Test
    fun undecodableStoredTextReadsAsEmptyLists() {
        // Writes invalid JSON straight under both keys, bypassing the storage classes.
        runBlocking { context.sharedDataStore.edit { it[KEY_ITEMS] = "pas du json"; it[KEY_TAGS] = "[{" } }
        // Loading text that will not decode must give an empty list rather than throw.
        assertEquals(emptyList<ItemCourse>(), stored())
        assertEquals(emptyList<Tag>(), storedTags())
    }
}
