/*
 * Renders one achievement as two rows: its name with the reward of the current stage, then its
 * progress text beside one dot per stage. Every text is derived from the current stage, so the
 * order of the stages list decides which stage counts as current. An achievement with all stages
 * unlocked falls back to a fixed all-unlocked label or to its own progress text.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sc.eidolon.nativeapp.model.Achievement
import sc.eidolon.nativeapp.model.AchievementGoal
import sc.eidolon.nativeapp.model.AchievementProgress
import sc.eidolon.nativeapp.model.achievementName
import sc.eidolon.nativeapp.model.achievementProgressText
import sc.eidolon.nativeapp.model.achievementRewardText
import sc.eidolon.nativeapp.model.achievementStageText

@Composable
fun AchievementRow(achievement: Achievement, modifier: Modifier = Modifier) {
  // The first stage not yet unlocked; null once every stage is unlocked.
  val currentStage = achievement.stages.firstOrNull { !it.unlocked }
  Column(modifier = modifier) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The weight gives the name the leftover width, which pushes the reward text to the end of
      // the row.
      Text(
        achievementName(achievement.id),
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium,
      )
      // Shows the reward draws of the current stage, or the fixed all-unlocked label when no stage
      // is left.
      Text(
        currentStage?.let { achievementRewardText(it.draws) } ?: "全部解锁",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // For Tier and None the current stage's text is shown; once all stages are unlocked, Tier
      // falls back to its own progress text and None falls back to the fixed label.
      val progressText =
        when (val progress = achievement.progress) {
          is AchievementProgress.Count -> {
            // The target is appended only when the current stage has a Count goal: value 3 with
            // goal 10 gives "3 / 10", while no current stage or a non-Count goal gives just "3".
            val target = (currentStage?.goal as? AchievementGoal.Count)?.value?.let { " / $it" }.orEmpty()
            "${progress.value}$target"
          }
          is AchievementProgress.Tier -> currentStage?.let(::achievementStageText) ?: achievementProgressText(progress)
          AchievementProgress.None -> currentStage?.let(::achievementStageText) ?: "全部解锁"
        }
      Text(
        progressText,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // The dots follow the order of the stages list, the same order used to pick the current
      // stage, and unlocked stages are filled with the primary colour.
      Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        achievement.stages.forEach { stage ->
          Box(
            modifier =
              Modifier
                .size(7.dp)
                .background(
                  if (stage.unlocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                  CircleShape,
                ),
          )
        }
      }
    }
  }
}
