/*
 * A zero-argument lambda that calls the outer property's computeMember each time it is invoked.
 */
package reflect

import java.lang.reflect.Member
import kotlin.jvm.internal.Lambda

private class MemberGetter(private val outer: SimplePropertyImpl) : Lambda<Member>(0), () -> Member {
    override fun invoke(): Member = this.outer.computeMember()
}
