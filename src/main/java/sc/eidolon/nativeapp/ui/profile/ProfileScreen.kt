package sc.eidolon.nativeapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.data.api.BirthdayDto
import sc.eidolon.nativeapp.data.api.ProfileRequest
import sc.eidolon.nativeapp.ui.components.LoadingState

private val GENDERS = listOf("male" to "男", "female" to "女", "other" to "其他")

/** The producer's profile: form of address, gender, timezone and birthday. */
@Composable
fun ProfileScreen(container: AppContainer, onBack: () -> Unit) {
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory { initializer { ProfileViewModel(container.api) } })
    val state = vm.state
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("制作人档案") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        if (state.loading && state.profile == null) {
            Column(Modifier.padding(padding)) { LoadingState("正在读取档案") }
            return@Scaffold
        }
        val profile = state.profile
        var address by remember(profile) { mutableStateOf(profile?.formOfAddress.orEmpty()) }
        var gender by remember(profile) { mutableStateOf(profile?.gender) }
        var timezone by remember(profile) { mutableStateOf(profile?.timezone.orEmpty()) }
        var month by remember(profile) { mutableStateOf(profile?.birthdayMonth?.toString().orEmpty()) }
        var day by remember(profile) { mutableStateOf(profile?.birthdayDay?.toString().orEmpty()) }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(address, { address = it }, label = { Text("她们怎么称呼你") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((value, label) in GENDERS) {
                    FilterChip(selected = gender == value, onClick = { gender = if (gender == value) null else value }, label = { Text(label) })
                }
            }
            OutlinedTextField(timezone, { timezone = it }, label = { Text("时区（如 Asia/Shanghai）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                OutlinedTextField(month, { month = it }, label = { Text("生日月") }, singleLine = true, keyboardOptions = number, modifier = Modifier.weight(1f))
                OutlinedTextField(day, { day = it }, label = { Text("生日日") }, singleLine = true, keyboardOptions = number, modifier = Modifier.weight(1f))
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            state.notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            Button(
                onClick = {
                    val m = month.trim().toIntOrNull()
                    val d = day.trim().toIntOrNull()
                    vm.save(
                        ProfileRequest(
                            formOfAddress = address.trim().ifBlank { null },
                            gender = gender,
                            timezone = timezone.trim().ifBlank { null },
                            birthday = if (m != null && d != null) BirthdayDto(m, d) else null,
                        ),
                    )
                },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.busy) "正在保存…" else "保存") }
        }
    }
}
