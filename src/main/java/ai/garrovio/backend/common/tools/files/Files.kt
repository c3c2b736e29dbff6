package ai.garrovio.backend.common.tools.files

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun Path.exists(): Boolean = SystemFileSystem.exists(this)

/**
 * Creates a new directory with a unique name beginning with prefix in the system temp directory.
 */
fun createTempDirectory(prefix: String): Path = Path(java.nio.file.Files.createTempDirectory(prefix).toString())

/**
 * Copies the classpath resource at resource (a relative path) to target.
 */
fun copyResourceToAppData(resource: Path, target: Path) {
    // Class loader resource names use '/', so backslash separators are converted first.
    val name = resource.toString().replace('\\', '/')
    val input = Thread.currentThread().contextClassLoader.getResourceAsStream(name)
        ?: error("Resource not found: $name")
    // The whole resource is read into memory and written over target.
    input.use { stream -> SystemFileSystem.sink(target).buffered().use { it.write(stream.readBytes()) } }
}
