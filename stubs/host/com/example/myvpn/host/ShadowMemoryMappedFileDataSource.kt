/*
 * Stand-in for the mmap in Android's hidden android.util.apk.MemoryMappedFileDataSource, which the
 * framework's APK v2/v3 signature verifier uses to digest an archive: the real one wraps the mapped
 * address in Android's java.nio.DirectByteBuffer constructor, which the JVM forbids. This reads the
 * same bytes with a FileChannel; the verifier around it is the real framework code. Registered in
 * robolectric.properties.
 */
package com.example.myvpn.host

import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var realObject: Any

    private fun field(name: String): Any? =
        realObject.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(realObject)

    /** Hands [size] bytes from [offset] of the source to the digester [md]. */
    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val fd = field("mFd") as FileDescriptor
        val start = (field("mFilePosition") as Long) + offset
        val buffer = ByteBuffer.allocate(size)
        // Not closed: that would close the verifier's own descriptor.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        }
        buffer.flip()
        val consume = Class.forName("android.util.apk.DataDigester", false, realObject.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
        try {
            consume.invoke(md, buffer)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
