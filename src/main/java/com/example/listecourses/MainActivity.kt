/*
 * Builds the Compose interface: MainActivity sets App, which applies a dark theme and lets
 * AppNavigation show one of three screens from a remembered Screen value. ListeCoursesScreen loads
 * items, tags and display settings through the storage classes, keeps them in Compose state and
 * writes the whole list back after each change. SettingsScreen edits theme colour, font, text size
 * and tags, and can empty the stored list; CreditsScreen reads only the theme colour. The screens
 * share nothing in memory: each rereads storage on entry, so a setting saved on one appears on the
 * next. hexToColor and colorToHex convert the stored colour string.
 */
package com.example.listecourses

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the whole interface in one setContent call, so switching screens swaps composables rather
 * than activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La barre de navigation garde un fond noir (solide), pas de transparence.
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.Black.toArgb()
        setContent { App() }
    }
}

/**
 * Tag id meaning "no tag": it is the default for new items and for ItemCourse.tagId. It sorts last
 * on the list screen unless a loaded tag has this same id.
 */
const val TAG_SANS_ID = "tag_sans"

/**
 * Fixed palette: NoirFond is the page background and the background of bought rows. NoirSurface
 * backs dialogs, fields and unbought rows, GrisTexte is for secondary text, and RoseSaumon is the
 * default theme colour and the fallback of hexToColor.
 */
val NoirFond = Color(0xFF000000)
val NoirSurface = Color(0xFF0A0A0A)
val GrisTexte = Color(0xFFB0B0B0)
val RoseSaumon = Color(0xFFFF91A4)

/**
 * Thème sombre, pour que le texte des menus et dialogues reste lisible sur les fonds noirs.
 */
@Composable
fun App() {
    MaterialTheme(colorScheme = darkColorScheme()) { AppNavigation() }
}

/**
 * Switches screens without a navigation library: the current Screen lives in remembered state, and
 * each callback just replaces it. Leaving a screen drops it from composition, so its remembered
 * state is discarded and it reloads from storage when shown again. The choice is plain remember
 * state, so it does not survive activity recreation such as a rotation.
 */
@Composable
fun AppNavigation() {
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Main) }
    when (currentScreen) {
        is Screen.Main -> ListeCoursesScreen(
            onNavigateToSettings = { currentScreen = Screen.Settings },
            onNavigateToCredits = { currentScreen = Screen.Credits }
        )
        is Screen.Settings -> SettingsScreen(
            onBack = { currentScreen = Screen.Main }
        )
        is Screen.Credits -> CreditsScreen(
            onBack = { currentScreen = Screen.Main }
        )
    }
}

// ------------------------------------------------------------------
// Heuristique de prévisualisation pour complément d'article
// Tronque à 40 caractères
// ------------------------------------------------------------------
private fun complementPreview(raw: String): String {
    // The trim runs before the newline replacement, so leading or trailing line breaks vanish
    // instead of becoming spaces, and the preview stays on one line.
    val t = raw.trim().replace("\n", " ")
    if (t.isBlank()) return ""
    // Example: a 50-character complement keeps its first 40 characters, loses any spaces at the
    // cut and gains "…", giving at most 41 characters. A complement of exactly 40 characters
    // passes unchanged.
    return if (t.length <= 40) t else t.take(40).trimEnd() + "…"
}

/**
 * Main list screen. Every list edit goes through the local functions below: each builds a new
 * list, assigns it to items so Compose redraws, then saves the whole list in the background, and
 * the UI never waits for storage. Tags, theme colour and font are read once per visit and are only
 * changed on SettingsScreen.
 */
@Composable
fun ListeCoursesScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToCredits: () -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the Quitter menu item then does nothing.
    val activity = context as? Activity

    // remember keeps one instance per visit to this screen, so recompositions reuse the same
    // storage objects.
    val storage = remember { CoursesStorage(context) }
    val themeStorage = remember { ThemeStorage(context) }
    val tagsStorage = remember { TagsStorage(context) }
    val scope = rememberCoroutineScope()

    var saisie by remember { mutableStateOf(TextFieldValue("")) }
    var items by remember { mutableStateOf<List<ItemCourse>>(emptyList()) }
    var tags by remember { mutableStateOf<List<Tag>>(emptyList()) }
    // Placeholder values, shown until the loads in the LaunchedEffect below finish.
    var themeColor by remember { mutableStateOf(RoseSaumon) }
    var selectedTagFilter by remember { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var fontName by remember { mutableStateOf("sans") }
    var fontSize by remember { mutableStateOf(16f) }
    var fontFamily by remember { mutableStateOf<FontFamily>(FontFamily.SansSerif) }
    var isLoading by remember { mutableStateOf(true) }

    // The five loads run in parallel. Nothing is shown as loaded until all five finish. If one
    // throws, coroutineScope cancels the others and none of the assignments below happen.
    LaunchedEffect(Unit) {
        coroutineScope {
            val jTags  = async { loadTags(tagsStorage) }
            val jItems = async { loadItems(storage) }
            val jColor = async { loadThemeColor(themeStorage) }
            val jFont  = async { loadFont(themeStorage) }
            val jSize  = async { loadFontSize(themeStorage) }
            items        = jItems.await()
            tags         = jTags.await()
            // ThemeStorage gives the defaults itself: pink, "sans" and 18.
            themeColor   = hexToColor(jColor.await())
            fontName     = jFont.await()
            fontSize     = jSize.await()
            // Derived from the loaded name instead of being stored, using the same mapping as the
            // font chips on SettingsScreen.
            fontFamily   = fontFromName(fontName)
            isLoading    = false
        }
    }

    // Edit-dialog state: a non-null editingItem means the dialog is open. The three editing*
    // values are working copies, written to items only by validerEdition.
    var editingItem by remember { mutableStateOf<ItemCourse?>(null) }
    var editingText by remember { mutableStateOf(TextFieldValue("")) }
    var editingComplement by remember { mutableStateOf(TextFieldValue("")) }
    var editingTagId by remember { mutableStateOf(TAG_SANS_ID) }
    // Opens the tag picker dialog, which is shown together with the edit dialog.
    var showTagSelector by remember { mutableStateOf(false) }

    // Takes the new list as a parameter instead of reading items, so the list that gets saved is
    // exactly the one the caller just assigned.
    fun saveNow(newItems: List<ItemCourse>) {
        scope.launch { storage.save(newItems) }
    }

    // Le nouvel article est placé en tête de liste
    fun ajouter() {
        // Input made only of spaces is ignored and the field keeps its text. A new item starts
        // untagged, with an empty complement and a fresh UUID from ItemCourse's default.
        val t = saisie.text.trim()
        if (t.isNotEmpty()) {
            val newItems = listOf(ItemCourse(nom = t, complement = "", tagId = TAG_SANS_ID)) + items
            items = newItems
            saisie = TextFieldValue("")
            saveNow(newItems)
        }
    }

    // Flips achete on the item with this id. Bought rows stay in place until supprimerCoches
    // removes them.
    fun basculerAchete(id: String) {
        val newItems = items.map { if (it.id == id) it.copy(achete = !it.achete) else it }
        items = newItems
        saveNow(newItems)
    }

    // Works on the full items list, not filteredItems, so it behaves the same whatever tag filter
    // is active.
    fun supprimer(id: String) {
        val newItems = items.filter { it.id != id }
        items = newItems
        saveNow(newItems)
    }

    // Runs behind the Nettoyer button. It drops every bought item from the full list, including
    // items hidden by the current tag filter.
    fun supprimerCoches() {
        val newItems = items.filter { !it.achete }
        items = newItems
        saveNow(newItems)
    }

    // Copies the item into the edit fields. A null tagId, which the nullable field allows in
    // stored JSON, becomes TAG_SANS_ID, so confirming the dialog stores TAG_SANS_ID instead of
    // null.
    fun ouvrirEdition(item: ItemCourse) {
        editingItem = item
        editingText = TextFieldValue(item.nom)
        editingComplement = TextFieldValue(item.complement)
        editingTagId = item.tagId ?: TAG_SANS_ID
    }

    // Matches by the id captured when the dialog opened, so the edit lands on the right item even
    // if the list order changed. A blank name closes the dialog and discards every change,
    // complement and tag included. Every path also hides the tag picker in case it is still open.
    fun validerEdition() {
        val current = editingItem ?: return
        val t = editingText.text.trim()
        val c = editingComplement.text.trim()
        if (t.isNotEmpty()) {
            val newItems = items.map {
                if (it.id == current.id) it.copy(nom = t, complement = c, tagId = editingTagId) else it
            }
            items = newItems
            saveNow(newItems)
        }
        editingItem = null
        showTagSelector = false
    }

    // Only closes the dialogs; the stale edit fields are overwritten by the next ouvrirEdition.
    fun annulerEdition() {
        editingItem = null
        showTagSelector = false
    }

    // Position de chaque tag, pour trier les articles selon l'ordre des tags
    val tagOrder = remember(tags) { tags.mapIndexed { index, tag -> tag.id to index }.toMap() }

    // With a tag selected, shows only items whose tagId equals it, in stored order. With Tous,
    // shows every item sorted by its tag's position. Items whose tagId matches no loaded tag
    // (TAG_SANS_ID, null or a deleted tag) get Int.MAX_VALUE and go last. sortedBy is stable, so
    // newest-first order holds within each tag. Example: tags [A, B] and items [x:B, y:none, z:A]
    // show z, x, y.
    val filteredItems by derivedStateOf {
        if (selectedTagFilter != null)
            items.filter { it.tagId == selectedTagFilter }
        else
            items.sortedBy { tagOrder[it.tagId] ?: Int.MAX_VALUE }
    }

    // Shown while editingItem is set. Enregistrer, Annuler and a dismiss request all clear it,
    // which closes the dialog.
    if (editingItem != null) {
        AlertDialog(
            onDismissRequest = { annulerEdition() },
            confirmButton = {
                Button(
                    onClick = { validerEdition() },
                    colors = ButtonDefaults.buttonColors(containerColor = themeColor)
                ) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { annulerEdition() }) {
                    Text("Annuler", color = GrisTexte)
                }
            },
            title = { Text("Modifier l'article", color = Color.White) },
            text = {
                Column {
                    // Allows line breaks in the name, unlike the single-line add field, and shows
                    // up to two lines.
                    TextField(
                        value = editingText,
                        onValueChange = { editingText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Nom de l'article") },
                        singleLine = false,
                        maxLines = 2,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = NoirSurface,
                            unfocusedContainerColor = NoirSurface,
                            cursorColor = themeColor,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Free text shown up to four lines here; the list row shows only
                    // complementPreview of it.
                    TextField(
                        value = editingComplement,
                        onValueChange = { editingComplement = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Complément (libre)") },
                        singleLine = false,
                        maxLines = 4,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = NoirSurface,
                            unfocusedContainerColor = NoirSurface,
                            cursorColor = themeColor,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Tag: ", color = GrisTexte, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    // Null when editingTagId matches no loaded tag, for example TAG_SANS_ID or a
                    // deleted tag; the row then reads "sans".
                    val selectedTag = tags.firstOrNull { it.id == editingTagId }
                    // The whole bordered row opens the tag picker; the choice stays in
                    // editingTagId until Enregistrer.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showTagSelector = true }
                            .border(1.dp, themeColor, RoundedCornerShape(4.dp))
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            selectedTag?.nom ?: "sans",
                            modifier = Modifier.weight(1f),
                            color = Color.White
                        )
                        Icon(Icons.Default.ArrowDropDown, null, tint = themeColor)
                    }
                }
            },
            containerColor = NoirSurface
        )
    }

    // Picking a tag only sets editingTagId and closes the picker; the edit dialog stays open for
    // confirmation.
    if (showTagSelector) {
        AlertDialog(
            onDismissRequest = { showTagSelector = false },
            confirmButton = {
                TextButton(onClick = { showTagSelector = false }) {
                    Text("Fermer", color = GrisTexte)
                }
            },
            title = { Text("Choisir un tag", color = Color.White) },
            text = {
                LazyColumn {
                    // Lists only the loaded tags. key = id keeps each row tied to its tag when the
                    // list changes.
                    items(tags, key = { it.id }) { tag ->
                        TextButton(
                            onClick = { editingTagId = tag.id; showTagSelector = false },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(tag.nom, modifier = Modifier.fillMaxWidth(), color = Color.White)
                        }
                    }
                }
            },
            containerColor = NoirSurface
        )
    }

    // safeDrawing insets keep the content out of the system bars and display cutouts.
    Column(
        modifier = Modifier.fillMaxSize().background(NoirFond)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(8.dp, 4.dp)
    ) {

        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "Ma liste",
                color = Color.White,
                fontSize = 26.sp,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).padding(start = 8.dp)
            )

            // The Box anchors the DropdownMenu to the menu button.
            Box {
                IconButton(onClick = { showMenu = true }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Menu, "Menu", tint = themeColor)
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(NoirSurface)
                ) {
                    // Each item closes the menu before acting, so the menu is already closed if
                    // this screen is shown again.
                    DropdownMenuItem(
                        text = { Text("Paramètres") },
                        onClick = { showMenu = false; onNavigateToSettings() }
                    )
                    DropdownMenuItem(
                        text = { Text("Crédits") },
                        onClick = { showMenu = false; onNavigateToCredits() }
                    )
                    Divider(color = GrisTexte.copy(alpha = 0.3f))
                    // Closes the activity through the safe call; nothing happens when the context
                    // is not an Activity.
                    DropdownMenuItem(
                        text = { Text("Quitter") },
                        onClick = { showMenu = false; activity?.finish() }
                    )
                }
            }
        }

        // The filter row appears only when at least one tag exists.
        if (tags.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(34.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Tous clears the filter. It sits outside the LazyRow, so it stays visible while
                // the tag chips scroll.
                FilterChip(
                    selected = selectedTagFilter == null,
                    onClick = { selectedTagFilter = null },
                    label = { Text("Tous", color = themeColor, fontSize = 17.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.Transparent,
                        labelColor = themeColor,
                        selectedContainerColor = themeColor.copy(alpha = 0.15f),
                        selectedLabelColor = themeColor
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selectedTagFilter == null,
                        borderColor = themeColor
                    )
                )
                Spacer(modifier = Modifier.width(6.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    contentPadding = PaddingValues(end = 8.dp)
                ) {
                    // Tapping a chip always selects its tag; tapping it again does not unselect
                    // it, because only Tous clears the filter.
                    items(tags, key = { it.id }) { tag ->
                        FilterChip(
                            selected = selectedTagFilter == tag.id,
                            onClick = { selectedTagFilter = tag.id },
                            label = { Text(tag.nom, color = themeColor) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = themeColor,
                                selectedContainerColor = themeColor.copy(alpha = 0.15f),
                                selectedLabelColor = themeColor
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = selectedTagFilter == tag.id,
                                borderColor = themeColor
                            )
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Done on the keyboard and the Ajouter button both call ajouter, so both follow the
            // same empty-input rule.
            TextField(
                value = saisie,
                onValueChange = { saisie = it },
                modifier = Modifier.weight(1f),
                textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 14.sp),
                placeholder = { Text("Ajouter un article") },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = NoirFond,
                    unfocusedContainerColor = NoirFond,
                    cursorColor = themeColor,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                ),
                shape = RoundedCornerShape(4.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { ajouter() })
            )
            Spacer(modifier = Modifier.width(4.dp))
            Button(
                onClick = { ajouter() },
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = themeColor),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) { Text("Ajouter") }
        }

        Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = themeColor)
        Spacer(modifier = Modifier.height(6.dp))

        // weight(1f) gives the list all the height left between the input row and the Nettoyer
        // button.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            // Keyed by item id, so rows keep their identity when items are added, removed or
            // re-sorted.
            items(filteredItems, key = { it.id }) { item ->
                val bgColor = if (item.achete) NoirFond else NoirSurface
                val textColor = if (item.achete) Color.Gray else GrisTexte

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bgColor)
                        .clickable(enabled = !item.achete) { ouvrirEdition(item) }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = item.achete,
                        onCheckedChange = { basculerAchete(item.id) },
                        colors = CheckboxDefaults.colors(checkedColor = themeColor),
                        modifier = Modifier.size(32.dp)
                    )
                    // Size and family come from the loaded settings; only the ✎ marker below uses
                    // a fixed 11 sp.
                    Text(
                        text = item.nom,
                        color = textColor,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        fontSize = fontSize.sp,
                        fontFamily = fontFamily
                    )
                    // The complement appears only when it has non-space content, as a one-line
                    // preview.
                    if (item.complement.isNotBlank()) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text(
                                text = "✎",
                                color = themeColor,
                                fontSize = 11.sp,
                                fontFamily = fontFamily
                            )
                            Text(
                                text = complementPreview(item.complement),
                                color = textColor,
                                fontSize = fontSize.sp,
                                fontFamily = fontFamily
                            )
                        }
                    }
                    // Deletes at once, with no confirmation.
                    IconButton(onClick = { supprimer(item.id) }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Default.Delete, "Supprimer", tint = themeColor)
                    }
                }
            }
        }

        OutlinedButton(
            onClick = { supprimerCoches() },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = themeColor),
            border = BorderStroke(1.dp, themeColor),
            contentPadding = PaddingValues(0.dp)
        ) { Text("Nettoyer", color = themeColor, fontSize = 17.sp) }
    }
}

// Couleurs proposées pour le thème
private val couleursTheme = listOf(
    RoseSaumon, Color(0xFFFFB74D), Color(0xFF81C784), Color(0xFF64B5F6), Color(0xFFBA68C8)
)

// En-tête des écrans Paramètres et Crédits : retour vers "Ma liste" et titre
@Composable
private fun EnTete(titre: String, themeColor: Color, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
            // The AutoMirrored arrow flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = themeColor)
        }
        Text(
            text = titre,
            color = Color.White,
            fontSize = 26.sp,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

/**
 * Settings screen. Each control updates local state at once and saves in the background. Nothing
 * is passed back to the list screen, which reloads from storage when it is shown again.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val storage = remember { CoursesStorage(context) }
    val themeStorage = remember { ThemeStorage(context) }
    val tagsStorage = remember { TagsStorage(context) }
    val scope = rememberCoroutineScope()

    var themeColor by remember { mutableStateOf(RoseSaumon) }
    var fontName by remember { mutableStateOf("sans") }
    var fontSize by remember { mutableStateOf(18f) }
    var tags by remember { mutableStateOf<List<Tag>>(emptyList()) }
    var nouveauTag by remember { mutableStateOf(TextFieldValue("")) }

    // The four loads run in parallel, as in ListeCoursesScreen.
    LaunchedEffect(Unit) {
        coroutineScope {
            val jColor = async { loadThemeColor(themeStorage) }
            val jFont  = async { loadFont(themeStorage) }
            val jSize  = async { loadFontSize(themeStorage) }
            val jTags  = async { loadTags(tagsStorage) }
            themeColor = hexToColor(jColor.await())
            fontName   = jFont.await()
            fontSize   = jSize.await()
            tags       = jTags.await()
        }
    }

    // Un nom vide ou fait d'espaces est ignoré.
    fun ajouterTag() {
        val t = nouveauTag.text.trim()
        if (t.isNotEmpty()) {
            // Duplicate names are accepted. The local list changes at once and storage is updated
            // by a separate launch, so the screen does not wait for addTag.
            val tag = Tag(nom = t)
            tags = tags + tag
            nouveauTag = TextFieldValue("")
            scope.launch { tagsStorage.addTag(tag) }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(NoirFond)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(8.dp, 4.dp)
    ) {
        EnTete("Paramètres", themeColor, onBack)

        Text("Couleur du thème", color = GrisTexte)
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The selected swatch gets a white ring. The check compares Color values, so a stored
            // colour outside this palette highlights none.
            couleursTheme.forEach { c ->
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(c, CircleShape)
                        .border(2.dp, if (c == themeColor) Color.White else Color.Transparent, CircleShape)
                        .clickable {
                            themeColor = c
                            // Stored as "#RRGGBB" by colorToHex, the format that hexToColor reads
                            // back.
                            scope.launch { themeStorage.setThemeColor(colorToHex(c)) }
                        }
                        .semantics { contentDescription = colorToHex(c) }
                )
            }
        }

        Text("Police", color = GrisTexte)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // These four names are the ones fontFromName maps; each chip previews its own font.
            listOf("sans", "mono", "serif", "cursive").forEach { nom ->
                FilterChip(
                    selected = fontName == nom,
                    onClick = { fontName = nom; scope.launch { themeStorage.setFont(nom) } },
                    label = { Text(nom, color = themeColor, fontFamily = fontFromName(nom)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = themeColor.copy(alpha = 0.15f)
                    )
                )
            }
        }
        // The label shows the rounded value; fontSize itself stays a Float.
        Text("Taille : ${fontSize.roundToInt()}", color = GrisTexte)
        // The 12..30 range with 17 steps gives 19 positions, one unit apart (12, 13, …, 30). The
        // value is saved only when the drag ends, not on every change.
        Slider(
            value = fontSize,
            onValueChange = { fontSize = it },
            onValueChangeFinished = { scope.launch { themeStorage.setFontSize(fontSize) } },
            valueRange = 12f..30f,
            steps = 17,
            colors = SliderDefaults.colors(thumbColor = themeColor, activeTrackColor = themeColor)
        )

        Text("Tags", color = GrisTexte)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextField(
                value = nouveauTag,
                onValueChange = { nouveauTag = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Nouveau tag") },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = NoirSurface,
                    unfocusedContainerColor = NoirSurface,
                    cursorColor = themeColor
                ),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { ajouterTag() })
            )
            Spacer(modifier = Modifier.width(4.dp))
            Button(
                onClick = { ajouterTag() },
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = themeColor)
            ) { Text("Ajouter") }
        }
        // Rendered with forEach inside the scrolling Column; a LazyColumn there would be measured
        // with unbounded height.
        tags.forEach { tag ->
            Row(
                modifier = Modifier.fillMaxWidth().background(NoirSurface).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tag.nom, color = Color.White, modifier = Modifier.weight(1f).padding(start = 8.dp))
                // Removes the tag locally and from storage. Items still holding its id then read
                // "sans" in the edit dialog and sort last on the list screen.
                IconButton(
                    onClick = {
                        tags = tags.filter { it.id != tag.id }
                        scope.launch { tagsStorage.removeTag(tag.id) }
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Default.Delete, "Supprimer", tint = themeColor)
                }
            }
        }

        // Only the stored items are cleared; tags and display settings stay. The list screen shows
        // the result when it reloads on return.
        OutlinedButton(
            onClick = { scope.launch { storage.clear() } },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = themeColor),
            border = BorderStroke(1.dp, themeColor)
        ) { Text("Vider la liste", color = themeColor) }
    }
}

/**
 * Credits screen: the app name and two images, drawn in the theme colour, which is read once on
 * entry.
 */
@Composable
fun CreditsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val themeStorage = remember { ThemeStorage(context) }
    var themeColor by remember { mutableStateOf(RoseSaumon) }

    // A single read, so no parallel loading is needed here.
    LaunchedEffect(Unit) { themeColor = hexToColor(loadThemeColor(themeStorage)) }

    Column(
        modifier = Modifier.fillMaxSize().background(NoirFond)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(8.dp, 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        EnTete("Crédits", themeColor, onBack)
        Text(stringResource(R.string.app_name), color = themeColor, fontSize = 20.sp)
        Spacer(modifier = Modifier.height(16.dp))
        Image(painterResource(R.drawable.kofi), "Ko-fi", modifier = Modifier.size(120.dp))
        Spacer(modifier = Modifier.height(16.dp))
        Image(painterResource(R.drawable.paypal_qr), "QR code PayPal", modifier = Modifier.size(160.dp))
    }
}

/**
 * Accepts "#RRGGBB" or "RRGGBB", since every '#' is stripped. OR-ing 0xFF000000 makes the colour
 * opaque, because Color(Long) reads the top byte as alpha. Example: "#FF91A4" becomes 0xFF91A4,
 * then 0xFFFF91A4, which is RoseSaumon. Any other length, such as an 8-digit ARGB string, or a
 * non-hex character returns RoseSaumon.
 */
fun hexToColor(hex: String): Color {
    return try {
        val clean = hex.replace("#", "")
        if (clean.length == 6) Color(clean.toLong(16) or 0xFF000000) else RoseSaumon
    } catch (e: Exception) { RoseSaumon }
}

/**
 * Masking with 0xFFFFFF drops the alpha, and %06X pads to six uppercase digits. Example:
 * Color(0xFF0000FF) gives "#0000FF", not "#FF", so the output always has the length hexToColor
 * expects.
 */
fun colorToHex(color: Color): String {
    return "#%06X".format(0xFFFFFF and color.toArgb())
}

/**
 * Unknown names, "sans" included, fall back to SansSerif, so any stored value still yields a
 * usable font.
 */
fun fontFromName(name: String): FontFamily = when (name) {
    "mono"    -> FontFamily.Monospace
    "serif"   -> FontFamily.Serif
    "cursive" -> FontFamily.Cursive
    else      -> FontFamily.SansSerif
}
