package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection

/**
 * Binds the view's state so a section can be passed as a plain (ExamSection) -> Unit callback;
 * each call forwards everything to mockViewTake, with the run the page shows at the call: a row's
 * remembered onClick may keep an instance made when the page was first drawn.
 */
internal class MockViewTakeFunction(
  private val mock: ExamMock,
  private val scope: CoroutineScope,
  private val services: AppModel.Services,
  private val page: MutableState<MockPage?>,
  private val taking: MutableState<PartRequest?>,
  private val problem: MutableState<String?>,
) : Function1<ExamSection, Unit> {
  override fun invoke(section: ExamSection) {
    mockViewTake(page.value?.current, mock, scope, services, page, taking, problem, section)
  }
}
