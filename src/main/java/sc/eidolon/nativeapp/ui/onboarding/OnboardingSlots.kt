/*
 * Supplies reusable composable lambdas for the onboarding screen: a back-arrow icon and a centered
 * header of three stacked text lines separated by fixed spacers. The header needs an
 * AnimatedVisibilityScope receiver, such as the one AnimatedVisibility content provides, though
 * its body uses nothing from that scope. Colors and type styles come from MaterialTheme, so both
 * follow the enclosing theme.
 */
package sc.eidolon.nativeapp.ui.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the onboarding screen.
 */
public object OnboardingSlots {
  /**
   * Back arrow icon.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * Welcome header shown inside an animated visibility block.
   */
  internal val welcomeHeader: @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Small, widely spaced label in the muted variant color sits above the title.
      Text(
        text = "283 PRODUCTION",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        letterSpacing = 4.sp,
        style = MaterialTheme.typography.labelSmall,
      )
      // At 18.dp, this gap is wider than the 14.dp gap below the title.
      Spacer(modifier = Modifier.height(18.dp))
      Text(
        text = "Eidolon-SC",
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.displayLarge,
      )
      Spacer(modifier = Modifier.height(14.dp))
      // CenterHorizontally only centers this text's box; TextAlign.Center also centers its lines
      // if it wraps.
      Text(
        text = "和 283 事务所的偶像说说话",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
      )
    }
  }
}
