/*
 * Holds the built-in voice catalogue; LISA is the default descriptor for every method of the model
 * manager.
 */
package tech.selrarel.sbassist.tts

object NeuralVoices {
    /**
     * Its id and the first 16 digest characters name the install directory, and archiveFilename
     * plus .part names the download file.
     */
    val LISA = NeuralVoiceDescriptor(
        id = "sv-se-lisa-medium",
        label = "Lisa · neural svenska",
        archiveFilename = "vits-piper-sv_SE-lisa-medium-v2.zip",
        archiveSize = 67_441_497L,
        archiveSha256 = "e6aa9724feec63e92b9eb4bb890175e975ce6f749b69ec03124f623a5baf8cf3",
        url = "https://models.example/vits-piper-sv_SE-lisa-medium-v2.zip",
        sourceArchiveSha256 = "78b5f6808e513d545d9284a015075ef31f09623e6c08d6186a29a1997aa577d7",
        sourceArchiveSize = 67_223_955L,
        modelSha256 = "39bbb14313b3fa45dbf98f992bd6e53cad22b445ee19d1b4f84889adf44fb548",
        license = "MIT",
    )
}
