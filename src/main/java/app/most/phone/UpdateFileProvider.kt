/*
 * A separate FileProvider subclass that adds no behaviour to the AndroidX base class.
 */
package app.most.phone

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
