package sc.eidolon.nativeapp.ui.datapackage

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.model.DataPackageCategory

/** Export the account's data into a file, and import such a file back. */
@Composable
fun DataPackageScreen(container: AppContainer, onBack: () -> Unit) {
    val vm: DataPackageViewModel = viewModel(
        factory = viewModelFactory { initializer { DataPackageViewModel(this[APPLICATION_KEY]!!, container.api) } },
    )
    val state = vm.state
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let(vm::export)
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::readImport)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("数据包") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("导出", style = MaterialTheme.typography.titleMedium)
            for (category in DataPackageCategory.order) {
                CategoryRow(category, category in state.exportCategories) { vm.toggleExport(category) }
            }
            Button(
                onClick = { create.launch("eidolon-data.zip") },
                enabled = state.exportCategories.isNotEmpty() && !state.exporting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.exporting) "正在导出…" else "导出数据包") }
            HorizontalDivider()
            Text("导入", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(
                onClick = { open.launch(arrayOf("application/zip", "application/octet-stream")) },
                enabled = !state.reading && !state.importing,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.reading) "正在读取…" else "选择数据包") }
            state.manifest?.let { manifest ->
                Text(state.pickedName.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                for (category in DataPackageCategory.order.filter { it in manifest.categories }) {
                    CategoryRow(category, category in state.importCategories, manifest.counts[category.wire]) { vm.toggleImport(category) }
                }
                Button(
                    onClick = vm::importSelected,
                    enabled = state.importCategories.isNotEmpty() && !state.importing,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (state.importing) "正在导入…" else "导入") }
            }
            state.imported?.let { done ->
                Text(
                    "导入了 ${done.conversations} 段对话、${done.photos} 张照片、${done.memories} 条记忆" +
                        if (done.profile) "和档案" else "",
                    style = MaterialTheme.typography.bodyMedium,
                )
                done.skipped.forEach { s ->
                    Text(
                        "跳过了 ${s.characterName ?: "未知角色"} 的 ${s.conversations} 段对话",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            state.notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun CategoryRow(category: DataPackageCategory, checked: Boolean, count: Int? = null, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(category.label + (count?.let { "（$it）" } ?: ""), style = MaterialTheme.typography.bodyMedium)
    }
}
