package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import kotlinx.coroutines.delay
import xyz.brinotro.ouimot.app.ui.Cover

/** 0.25초마다 틱하는 현재 시각. 수명주기가 STARTED일 때만 갱신한다. */
@Composable
fun rememberNow(until: Instant? = null): Instant {
    val now = remember { mutableStateOf(Instant.now()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, until) {
        // Ticking stops below STARTED and resumes on return, so there are no updates while in the
        // background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now.value = Instant.now()
                delay(250)
            }
        }
    }
    // Reading the value here recomposes the caller on every tick.
    return now.value
}

/** 커버 안에 [MockPartRunner]를 올린다. [onDismiss]는 러너에 그대로 넘긴다. */
@Composable
internal fun MockPartCover(request: PartRequest?, onDismiss: () -> Unit) {
    // 요청이 null이 된 뒤에도 마지막 요청을 유지해 닫히는 동안 커버 내용이 비지 않게 한다.
    val kept = remember { mutableStateOf(request) }
    // Written during composition, so kept is never cleared back to null.
    if (request != null) kept.value = request
    // Visibility follows request, not kept, so the cover hides while still showing the last
    // content.
    Cover(request != null, {}) {
        kept.value?.let { req ->
            // 파트가 달라져도 쓰던 인스턴스를 재사용하지 않도록 고유 키.
            key(req.id) { MockPartRunner(req, onDismiss) }
        }
    }
}
