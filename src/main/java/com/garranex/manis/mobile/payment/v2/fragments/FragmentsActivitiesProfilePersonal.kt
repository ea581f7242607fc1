/*
 * Shows and saves the personal profile form as a fragment of ActivitiesProfile: NPWP and NIK
 * numbers with photos, etNama, etTempatLahir, the date field tvTglLahir, three spinners and a set
 * of address fields. onCreateView inflates the layout and runs objCall, which binds views and
 * reads this fragment's slice of the JSON configuration. It then fills spinners, hints and any
 * saved data, styles the views, and finally wires the click handlers. The configuration in
 * parameter supplies every label, spinner entry, required-field list, the save request template
 * and its timeout. Saving checks visible fields in order and sends the personal block through
 * Request, while a picked NIK or NPWP photo is compressed and uploaded in a separate request.
 */
package com.garranex.manis.mobile.payment.v2.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster
import com.garranex.manis.mobile.payment.v2.ActivitiesProfile
import com.garranex.manis.mobile.payment.v2.ActivitiesSearch
import com.garranex.manis.mobile.payment.v2.adapter.AdapterSpinner
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * Extends FragmentsMaster and overrides its objCall, objDeclaration, objDefault, objStylish and
 * objAction hooks and its className and parameter properties. Every view field below is lateinit
 * and can only be used after onCreateView has run objDeclarationForm.
 */
class FragmentsActivitiesProfilePersonal : FragmentsMaster() {
    /**
     * Root of the inflated layout. Every findViewById in objDeclarationForm searches it, so it
     * must be assigned before objCall runs.
     */
    lateinit var v: View
    /**
     * Host activity, cast in objDeclaration. It supplies the intent data, the saved profile data
     * and the listener slot that this fragment fills.
     */
    lateinit var parent: ActivitiesProfile
    /**
     * Builds the bottom-border and rounded-button backgrounds used in objStylishForm.
     */
    lateinit var customDrawable: CustomDrawable

    /**
     * btnLoadNPWP will not open the gallery until etNPWP has text, because that text is sent as
     * the upload name. ivNPWP then shows the picked image.
     */
    lateinit var etNPWP: EditText
    lateinit var btnLoadNPWP: Button
    lateinit var ivNPWP: ImageView

    /**
     * Same arrangement as the NPWP group: etNIK must be filled before btnLoadNIK opens the
     * gallery, and ivNik shows the picked image.
     */
    lateinit var etNIK: EditText
    lateinit var btnLoadNIK: Button
    lateinit var ivNik: ImageView

    lateinit var etNama: EditText
    lateinit var etTempatLahir: EditText
    /**
     * Holds the date in two forms. Its tag is the yyyy-MM-dd value sent on save, and its text is
     * the dd MMM yyyy display form.
     */
    lateinit var tvTglLahir: TextView
    lateinit var spinJK: Spinner
    lateinit var spinGolDarah: Spinner

    lateinit var etAlamat: EditText
    lateinit var etRT: EditText
    lateinit var etRW: EditText
    /**
     * The four region TextViews each carry the picked JSONObject in their tag and its name field
     * as their text. tvKodePos carries the postcode string as both tag and text.
     */
    lateinit var tvKelurahan: TextView
    lateinit var tvKecamatan: TextView
    lateinit var tvKota: TextView
    lateinit var tvProvinsi: TextView
    lateinit var tvKodePos: TextView
    lateinit var spinAgama: Spinner

    lateinit var btnSimpan: Button

    /**
     * Worked example: simpleName FragmentsActivitiesProfilePersonal becomes
     * FragActivitiesProfilePersonal. That is the key objDeclarationParameter looks up under the
     * parent's key.
     */
    override var className: String = javaClass.simpleName.replace("Fragments", "Frag")
    /**
     * Replaced in objDeclarationParameter by this fragment's configuration object. Until then it
     * is empty, and any getJSONObject call on it throws.
     */
    override var parameter: JSONObject = JSONObject()

    /**
     * Request codes passed to startActivityForResult. They are distinct so onActivityResult can
     * tell the address search and the two photo picks apart.
     */
    private val rcGetAddress = 11
    private val rcNIK = 22
    private val rcNPWP = 33

    /**
     * Both formats use the device's default locale, so the month abbreviation in the display text
     * depends on it. The tag format is the one that is saved and read back.
     */
    internal val formatBornDateTag: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    internal val formatBornDateText: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy")

    //--------------------------------------------------------------------------------------------//
    //-------------------------------------------- LOAD DATA -------------------------------------//
    //--------------------------------------------------------------------------------------------//
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        v = inflater.inflate(R.layout.v2_fragments_activities_profile_personal, container, false)
        // Must follow the inflate, since every step in objCall reads views through v.
        objCall()
        return v
    }

    override fun objCall() {
        // Order matters. Views and configuration are bound first, spinner adapters are set before
        // objDefaultsForm selects positions, and click handlers are attached last.
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        parent = activity as ActivitiesProfile
        customDrawable = CustomDrawable()

        // Parameter is read first because later steps read this.parameter. Form binding precedes
        // the listener, whose callback fills those views.
        objDeclarationParameter()
        objDeclarationForm()
        objDeclarationListener()
    }

    override fun objDeclarationParameter() {
        // The intent's mParameter extra is a JSON string nested by screen, first under the
        // parent's className and then under this fragment's className. A missing level throws
        // JSONException here.
        val data = parent.getIntentData()
        val parameter = JSONObject(data.getString("mParameter"))
        parameter.getJSONObject(parent.className).getJSONObject(className).let {
            this.parameter = it
        }
    }

    override fun objDeclarationForm() {
        etNPWP = v.findViewById(R.id.etNPWP)
        btnLoadNPWP = v.findViewById(R.id.btnLoadNPWP)
        ivNPWP = v.findViewById(R.id.ivNPWP)

        etNIK = v.findViewById(R.id.etNIK)
        btnLoadNIK = v.findViewById(R.id.btnLoadNik)
        ivNik = v.findViewById(R.id.ivNik)

        // etNama and btnSimpan are resolved through the R class of the arba package rather than
        // the app's own R.
        etNama = v.findViewById(com.garranex.manis.mobile.payment.arba.R.id.etNama)
        etTempatLahir = v.findViewById(R.id.etTempatLahir)
        tvTglLahir = v.findViewById(R.id.tvTglLahir)
        spinJK = v.findViewById(R.id.spinJK)
        spinGolDarah = v.findViewById(R.id.spinGolDarah)

        etAlamat = v.findViewById(R.id.etAlamat)
        etRT = v.findViewById(R.id.etRT)
        etRW = v.findViewById(R.id.etRW)
        tvKelurahan = v.findViewById(R.id.tvKelurahan)
        tvKecamatan = v.findViewById(R.id.tvKecamatan)
        tvKota = v.findViewById(R.id.tvKota)
        tvProvinsi = v.findViewById(R.id.tvProvinsi)
        tvKodePos = v.findViewById(R.id.tvKodePos)
        spinAgama = v.findViewById(R.id.spinAgama)

        btnSimpan = v.findViewById(com.garranex.manis.mobile.payment.arba.R.id.btnSimpan)
    }

    private fun objDeclarationListener() {
        // Assigning replaces any listener the parent held, so the fragment that ran this most
        // recently receives the parent's callbacks.
        parent.fragAPPListener = object : AnyListener {
            override fun result(vararg any: Any?) {
                // The first argument must be a String, or the cast throws. Only defaultsForm is
                // handled, which reloads the saved data into the form; any other command is
                // ignored.
                when (any[0] as String) {
                    "defaultsForm" -> {
                        objDefaultsForm()
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------//
    //------------------------------------------- DEFAULTS ---------------------------------------//
    //--------------------------------------------------------------------------------------------//
    override fun objDefault() {
        // Spinner adapters must exist before objDefaultsForm calls setSelection, and hints are set
        // first so fields left empty by the saved data still show them.
        objDefaultsInit()
        objDefaultSpinGender()
        objDefaultSpinBlood()
        objDefaultSpinReligion()
        objDefaultHint()
        objDefaultsForm()
    }

    private fun objDefaultsInit() {
        // Matching is by substring of the package name. A package containing rp or jempol hides
        // etNPWP, etNIK, the birth fields, all three spinners and RT/RW. The fifapay and tokomobi
        // checks below are independent and can hide more. Hidden fields are skipped by the
        // required checks in objActionBtnSimpan.
        val packageName = context!!.packageName
        val regex = Regex("rp|jempol")
        when {
            packageName.contains(regex) -> {
                etNPWP.visibility = View.GONE
                etNIK.visibility = View.GONE
                etTempatLahir.visibility = View.GONE
                tvTglLahir.visibility = View.GONE
                spinJK.visibility = View.GONE
                spinGolDarah.visibility = View.GONE
                spinAgama.visibility = View.GONE

                etRT.visibility = View.GONE
                etRW.visibility = View.GONE
            }
        }
        if (packageName.contains("fifapay")) { spinAgama.visibility = View.GONE }
        if (packageName.contains("tokomobi")) {
            etNPWP.visibility = View.GONE
            etNIK.visibility = View.GONE
            spinGolDarah.visibility = View.GONE
            spinAgama.visibility = View.GONE
        }
    }

    private fun objDefaultSpinGender() {
        // Gender entries come from a jenis_kelamin object holding parallel text and tag arrays.
        // The text array feeds the spinner and the tag array supplies the saved value, so the two
        // must line up by index. The save step treats index 0 as nothing chosen.
        val text = parameter.getJSONObject("text").getJSONObject("spinner").getJSONObject("jenis_kelamin").getJSONArray("text")
        val param = JSONObject().put("type", "general")
        val adapter = AdapterSpinner(context!!, text, param)
        spinJK.adapter = adapter
    }

    private fun objDefaultSpinBlood() {
        // Blood and religion entries are plain arrays. The same array feeds the spinner and
        // supplies the saved value.
        val text = parameter.getJSONObject("text").getJSONObject("spinner").getJSONArray("gol_darah")
        val param = JSONObject().put("type", "general")
        val adapter = AdapterSpinner(context!!, text, param)
        spinGolDarah.adapter = adapter
    }

    private fun objDefaultSpinReligion() {
        val text = parameter.getJSONObject("text").getJSONObject("spinner").getJSONArray("agama")
        val param = JSONObject().put("type", "general")
        val adapter = AdapterSpinner(context!!, text, param)
        spinAgama.adapter = adapter
    }

    private fun objDefaultsForm() {
        // Fills nothing unless the parent reports its data ready and holds a non-null personal
        // object. Each key read with getString throws JSONException if it is missing.
        if (parent.getFragmentsDataStatus()) {
            if (!parent.fragmentsData.isNull("personal")) {
                val data = parent.fragmentsData.getJSONObject("personal")

                val npwp = data.getString("npwp")
                val nik = data.getString("nik")

                val nama = data.getString("nama")
                val tempatLahir = data.getString("tempatLahir")
                val tglLahir = data.getString("tglLahir")
                // Worked example: 1990-05-17 splits into 1990, 05 and 17. The month becomes 4
                // below because Calendar months start at 0.
                val explodeTglLahir = tglLahir.split("-")
                // L selects position 1. Any other value, including an empty one, selects position
                // 2.
                val jk = if (data.getString("jk") == "L") 1 else 2

                val golDarah = data.getString("golDarah")
                // Maps the stored code to a spinner position. An unknown or empty code gives 0,
                // the unselected entry. Example: AB gives 3.
                val save = when (golDarah) {
                    "A" -> 1
                    "B" -> 2
                    "AB" -> 3
                    "O" -> 4
                    else -> 0
                }

                val alamat = data.getString("alamat")
                val rt = data.getString("rt")
                val rw = data.getString("rw")

                // Address parts are stored as JSON strings, each with at least a "name" field.
                // Each one is parsed into an object so the same object can go back into the save
                // request. A profile saved without an address has none, and those fields keep the
                // layout's text.
                val kelurahan = data.optString("desa").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
                val kecamatan = data.optString("kecamatan").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
                val kota = data.optString("kota").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
                val provinsi = data.optString("provinsi").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
                val kodePos = data.getString("kodePos")

                val agama = data.getString("agama")
                // Same scheme as the blood mapping. An unmatched or empty value leaves the spinner
                // on entry 0.
                val religion = when (agama) {
                    "ISLAM" -> 1
                    "KRISTEN" -> 2
                    "KATOLIK" -> 3
                    "HINDU" -> 4
                    "BUDDHA" -> 5
                    "KONGHUCU" -> 6
                    else -> 0
                }

                // Only the date fields are set. The time of day stays at the current time, which
                // neither format prints.
                val dateBorn = Calendar.getInstance()
                // A tglLahir without three dash-separated numbers throws here, with an index or
                // number-format error, and the rest of the fill does not run.
                dateBorn.set(
                    explodeTglLahir[0].toInt()
                    , explodeTglLahir[1].toInt() - 1
                    , explodeTglLahir[2].toInt()
                )

                etNPWP.setText(npwp)
                etNIK.setText(nik)

                etNama.setText(nama)
                etTempatLahir.setText(tempatLahir)
                // Example: 1990-05-17 gives the tag 1990-05-17 and a text such as 17 May 1990,
                // depending on locale.
                tvTglLahir.tag = formatBornDateTag.format(dateBorn.time)
                tvTglLahir.text = formatBornDateText.format(dateBorn.time)
                // These positions assume the spinner entries follow the order of the mappings
                // above.
                spinJK.setSelection(jk)
                spinGolDarah.setSelection(save)

                etAlamat.setText(alamat)
                etRT.setText(rt)
                etRW.setText(rw)
                // tvKodePos is set inside the same block. A postcode without all four region parts
                // is therefore not shown, and the fields keep their layout text.
                if (kelurahan != null && kecamatan != null && kota != null && provinsi != null) {
                    tvKelurahan.tag = kelurahan
                    tvKelurahan.text = kelurahan.getString("name")
                    tvKecamatan.tag = kecamatan
                    tvKecamatan.text = kecamatan.getString("name")
                    tvKota.tag = kota
                    tvKota.text = kota.getString("name")
                    tvProvinsi.tag = provinsi
                    tvProvinsi.text = provinsi.getString("name")
                    tvKodePos.tag = kodePos
                    tvKodePos.text = kodePos
                }
                spinAgama.setSelection(religion)
            }
        }
    }

    override fun objDefaultHint() {
        // Every hint comes from text.hint in the configuration. Each key must exist, or
        // JSONException stops the whole setup chain in objCall.
        etNPWP.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("npwp")
        etNIK.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("nik")

        etNama.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("nama")
        etTempatLahir.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("tempat_lahir")
        tvTglLahir.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("tanggal_lahir")

        etAlamat.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("alamat")
        etRT.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("rt")
        etRW.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("rw")
        tvKelurahan.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("kelurahan")
        tvKecamatan.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("kecamatan")
        tvKota.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("kota")
        tvProvinsi.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("provinsi")
        tvKodePos.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("kode_pos")

        // The button label arrives as its hint, which a TextView shows while its own text is
        // empty.
        btnSimpan.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("simpan")
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------- STYLISH --------------------------------------//
    //--------------------------------------------------------------------------------------------//
    override fun objStylish() {
        objStylishForm()
        objStylishFont()
    }

    override fun objStylishForm() {
        when {
            // View.setBackground exists from API 16 on, and the else branch uses
            // setBackgroundDrawable for earlier versions. Each view gets its own drawable from a
            // separate borderBottom call.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN -> {
                etNPWP.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                etNIK.background = customDrawable.borderBottom(ActivitiesMaster.color[0])

                etNama.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                etTempatLahir.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                tvTglLahir.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                spinJK.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                spinGolDarah.background = customDrawable.borderBottom(ActivitiesMaster.color[0])

                etAlamat.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                etRT.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                etRW.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                tvKelurahan.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                tvKecamatan.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                tvKota.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                tvProvinsi.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                tvKodePos.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                spinAgama.background = customDrawable.borderBottom(ActivitiesMaster.color[0])
                
                // The button takes both shared theme colours, color[0] and color[1], while the
                // fields use only color[0].
                btnSimpan.background = customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1])
            }
            else -> {
                etNPWP.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                etNIK.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))

                etNama.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                etTempatLahir.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                tvTglLahir.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                spinJK.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                spinGolDarah.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))

                etAlamat.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                etRT.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                etRW.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                tvKelurahan.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                tvKecamatan.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                tvKota.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                tvProvinsi.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                tvKodePos.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
                spinAgama.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))

                btnSimpan.setBackgroundDrawable(customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1]))
            }
        }
    }

    override fun objStylishFont() {
        // A key missing from ActivitiesMaster.fonts yields null, which leaves the view on the
        // default typeface. The spinners and image views are not given a font here.
        etNPWP.typeface = ActivitiesMaster.fonts["continuum_second"]
        btnLoadNPWP.typeface = ActivitiesMaster.fonts["continuum_second"]
        etNIK.typeface = ActivitiesMaster.fonts["continuum_second"]
        btnLoadNIK.typeface = ActivitiesMaster.fonts["continuum_second"]

        etNama.typeface = ActivitiesMaster.fonts["continuum_second"]
        etTempatLahir.typeface = ActivitiesMaster.fonts["continuum_second"]
        tvTglLahir.typeface = ActivitiesMaster.fonts["continuum_second"]

        etAlamat.typeface = ActivitiesMaster.fonts["continuum_second"]
        etRT.typeface = ActivitiesMaster.fonts["continuum_second"]
        etRW.typeface = ActivitiesMaster.fonts["continuum_second"]
        tvKelurahan.typeface = ActivitiesMaster.fonts["continuum_second"]
        tvKecamatan.typeface = ActivitiesMaster.fonts["continuum_second"]
        tvKota.typeface = ActivitiesMaster.fonts["continuum_second"]
        tvProvinsi.typeface = ActivitiesMaster.fonts["continuum_second"]
        tvKodePos.typeface = ActivitiesMaster.fonts["continuum_second"]

        btnSimpan.typeface = ActivitiesMaster.fonts["continuum_third"]
    }

    //--------------------------------------------------------------------------------------------//
    //------------------------------------------- ACTION -----------------------------------------//
    //--------------------------------------------------------------------------------------------//
    override fun objAction() {
        objActionBtnLoadNPWP()
        objActionBtnLoadNik()
        objActionTvTanggalLahir()
        objActionTvKelurahan()
        objActionBtnSimpan()
    }

    @Suppress("UNUSED_EXPRESSION")
    private fun objActionBtnLoadNPWP() {
        // Read once when the listener is attached. The input template's $hint placeholder is
        // replaced with the field's hint when the field is empty.
        val required = parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty")
        btnLoadNPWP.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                when {
                    (etNPWP.text.toString().isEmpty()) -> {
                        var message = required.getString("input")
                        message = message.replace("\$hint", etNPWP.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // Opens the image gallery. The chosen picture comes back to
                        // onActivityResult under rcNPWP.
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(intent, rcNPWP)
                    }
                }
            }
        })
    }

    @Suppress("UNUSED_EXPRESSION")
    private fun objActionBtnLoadNik() {
        val required = parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty")
        btnLoadNIK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                when {
                    (etNIK.text.toString().isEmpty()) -> {
                        var message = required.getString("input")
                        message = message.replace("\$hint", etNIK.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        // The chosen picture comes back to onActivityResult under rcNIK.
                        startActivityForResult(intent, rcNIK)
                    }
                }
            }
        })
    }

    private fun objActionTvTanggalLahir() {
        // Picked date goes to the tag as yyyy-MM-dd and to the text as dd MMM yyyy
        tvTglLahir.setOnClickListener(TvTglLahirClickListener(this))
    }

    private fun objActionTvKelurahan() {
        tvKelurahan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Launches the address search. Its config wraps the ActSearchAddress section of
                // this screen's mParameter under the key ActSearch and is sent as a JSON string in
                // the data extra.
                val intent = Intent(context, ActivitiesSearch::class.java)
                val parameter = JSONObject(parent.getIntentData().getString("mParameter"))
                JSONObject().let {
                    it.put("mParameter", JSONObject().put(
                        "ActSearch", parameter.getJSONObject("ActSearchAddress")
                    ).toString())

                    intent.putExtra("data", it.toString())
                }
                // The same value is passed as the rc extra. The address branch of onActivityResult
                // is chosen by matching the returned result code against rcGetAddress.
                intent.putExtra("rc", rcGetAddress)
                startActivityForResult(intent, rcGetAddress)
            }
        })
    }

    private fun objActionBtnSimpanX() {
        btnSimpan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val appName = resources.getIdentifier("app_name", "string", activity!!.packageName)
                Toast.makeText(context, appName, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun objActionBtnSimpan() {
        btnSimpan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var name: String
                var message: String

                // required.input and required.select are plain strings. A field counts as
                // mandatory when its view tag occurs as a substring of the matching string.
                val input = parameter.getJSONObject("required").getString("input")
                val select = parameter.getJSONObject("required").getString("select")
                val required = parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty")

                // NPWP
                if (etNPWP.visibility == View.VISIBLE) {
                    // Checks run top to bottom. The first visible mandatory field that is empty
                    // shows a toast and ends the click without sending; a hidden field is never
                    // checked.
                    if (etNPWP.text.isEmpty() && input.contains(etNPWP.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etNPWP.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // NIK
                if (etNIK.visibility == View.VISIBLE) {
                    if (etNIK.text.isEmpty() && input.contains(etNIK.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etNIK.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Nama
                if (etNama.visibility == View.VISIBLE) {
                    if (etNama.text.isEmpty() && input.contains(etNama.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etNama.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Tempat Lahir
                if (etTempatLahir.visibility == View.VISIBLE) {
                    if (etTempatLahir.text.isEmpty() && input.contains(etTempatLahir.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etTempatLahir.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Tanggal Lahir
                if (tvTglLahir.visibility == View.VISIBLE) {
                    // The date field is judged by its text, while the save reads its tag. Both are
                    // set together by the picker and by objDefaultsForm.
                    if (tvTglLahir.text.isEmpty() && select.contains(tvTglLahir.tag.toString())) {
                        message = required.getString("select")
                        message = message.replace("\$hint", tvTglLahir.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Jenis Kelamin
                if (spinJK.visibility == View.VISIBLE) {
                    // Position 0 counts as no choice. The message names the field by the spinner
                    // entry at index 0.
                    if (spinJK.selectedItemPosition == 0 && select.contains(spinJK.tag.toString())) {
                        message = required.getString("select")
                        name = parameter.getJSONObject("text").getJSONObject("spinner").getJSONObject("jenis_kelamin").getJSONArray("text").getString(0)
                        message = message.replace("\$hint", "$name")
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Golongan Darah
                if (spinGolDarah.visibility == View.VISIBLE) {
                    if (spinGolDarah.selectedItemPosition == 0 && select.contains(spinGolDarah.tag.toString())) {
                        message = required.getString("select")
                        name = parameter.getJSONObject("text").getJSONObject("spinner").getJSONArray("gol_darah").getString(0)
                        message = message.replace("\$hint", "$name")
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Alamat
                if (etAlamat.visibility == View.VISIBLE) {
                    if (etAlamat.text.isEmpty() && input.contains(etAlamat.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etAlamat.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // RT
                if (etRT.visibility == View.VISIBLE) {
                    if (etRT.text.isEmpty() && input.contains(etRT.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etRT.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // RW
                if (etRW.visibility == View.VISIBLE) {
                    if (etRW.text.isEmpty() && input.contains(etRW.tag.toString())) {
                        message = required.getString("input")
                        message = message.replace("\$hint", etRW.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Kelurahan
                if (tvKelurahan.visibility == View.VISIBLE) {
                    // Only tvKelurahan is checked because the search result fills all four region
                    // fields and the postcode together.
                    if (tvKelurahan.text.isEmpty() && select.contains(tvKelurahan.tag.toString())) {
                        message = required.getString("select")
                        message = message.replace("\$hint", tvKelurahan.hint.toString())
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Agama
                if (spinAgama.visibility == View.VISIBLE) {
                    if (spinAgama.selectedItemPosition == 0 && select.contains(spinAgama.tag.toString())) {
                        message = required.getString("select")
                        name = parameter.getJSONObject("text").getJSONObject("spinner").getJSONArray("agama").getString(0)
                        message = message.replace("\$hint", "$name")
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // The template is taken from parameter. The put below replaces any personal object
                // left in it by an earlier save.
                var request = parameter.getJSONObject("request")
                request.put("personal", JSONObject())
                request.getJSONObject("personal").put("npwp", etNPWP.text.toString())
                request.getJSONObject("personal").put("nik", etNIK.text.toString())

                request.getJSONObject("personal").put("nama", etNama.text.toString())
                request.getJSONObject("personal").put("tempat_lahir", etTempatLahir.text.toString())
                request.getJSONObject("personal").put("tanggal_lahir", tvTglLahir.tag.toString())
                // Gender saves the tag entry at the selected position, while blood and religion
                // save the display text at theirs. A hidden spinner stays at position 0 and saves
                // that entry.
                request.getJSONObject("personal").put("jenis_kelamin", parameter.getJSONObject("text").getJSONObject("spinner").getJSONObject("jenis_kelamin").getJSONArray("tag").getString(spinJK.selectedItemPosition))
                request.getJSONObject("personal").put("golongan_darah", parameter.getJSONObject("text").getJSONObject("spinner").getJSONArray("gol_darah").getString(spinGolDarah.selectedItemPosition))

                request.getJSONObject("personal").put("alamat", etAlamat.text.toString())
                request.getJSONObject("personal").put("rt", etRT.text.toString())
                request.getJSONObject("personal").put("rw", etRW.text.toString())
                // The tags are only set as JSONObject in objDefaultsForm and onActivityResult, so
                // if no address was ever picked or loaded these keys are left out of the request.
                // A hidden tvKelurahan skips the required check, but these puts still run.
                request.getJSONObject("personal").put("desa", tvKelurahan.tag as? JSONObject)
                request.getJSONObject("personal").put("kecamatan", tvKecamatan.tag as? JSONObject)
                request.getJSONObject("personal").put("kota", tvKota.tag as? JSONObject)
                request.getJSONObject("personal").put("provinsi", tvProvinsi.tag as? JSONObject)
                request.getJSONObject("personal").put("kodepos", tvKodePos.tag.toString())
                request.getJSONObject("personal").put("agama", parameter.getJSONObject("text").getJSONObject("spinner").getJSONArray("agama").getString(spinAgama.selectedItemPosition))
                request(request)
            }
        })
    }

    private fun request(requestData: JSONObject) {
        // Device.set and AppVersion are both applied to requestData before it is sent.
        Device.set(context!!, requestData)
        AppVersion(context, requestData)

        val request = Request.init(context!!, requestData, object : AnyListener {
            override fun result(vararg any: Any?) {
                try {
                    // The first callback argument is the response text. A response that is not
                    // JSON, or that lacks message, is logged to Crashlytics instead of being
                    // shown.
                    val json = JSONObject(any[0] as String)
                    Toast.makeText(context!!, json.getString("message"), Toast.LENGTH_SHORT).show()
                } catch (e: JSONException) {
                    Crashlytics.log(Log.ERROR, className, e.message)
                }
            }
        })

        // The server URL comes from Configurations, and the timeout comes from the configuration
        // as a string.
        val url = Configurations.init(context!!).getUrl()
        val timeout = parameter.getString("timeout")
        request.send(url, timeout)
    }

    private fun uploadToServer(type: String, name: String, image: String) {
        // Sends one image as a base64 string in its own profile request, with encrypt and decrypt
        // set to false and a fixed 60000 timeout. type is nik or npwp, and name is the number
        // typed into the matching field.
        val requestData = JSONObject()
        requestData.put("service", "profile")
        requestData.put("type", type)
        requestData.put("name", name)
        requestData.put("image", image)
        requestData.put("encrypt", false)
        requestData.put("decrypt", false)

        Device.set(context!!, requestData)
        AppVersion(context, requestData)
        Request.init(context!!, requestData, object : AnyListener {
            override fun result(vararg any: Any?) {
                try {
                    val json = JSONObject(any[0].toString())
                    Toast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT).show()
                } catch (e: JSONException) {
                    // A response that is not JSON, or that has no message, shows
                    // message_upload_failed formatted with the type.
                    Toast.makeText(context, getString(R.string.message_upload_failed, type), Toast.LENGTH_SHORT).show()
                }
            }
        }).send(Configurations(context!!).getUrl(), "60000")
    }

    //--------------------------------------------------------------------------------------------//
    //------------------------------------- ACTIVITY CALLBACK ------------------------------------//
    //--------------------------------------------------------------------------------------------//
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == rcGetAddress && data != null) {
            // The result extra holds a JSON string with provinsi, wilayah, kecamatan and kelurahan
            // objects, each having a name, plus a kodePos string. wilayah goes to tvKota.
            val result = JSONObject(data.getStringExtra("result"))
            val provinsi = result.getJSONObject("provinsi")
            val wilayah = result.getJSONObject("wilayah")
            val kecamatan = result.getJSONObject("kecamatan")
            val kelurahan = result.getJSONObject("kelurahan")

            tvProvinsi.tag = provinsi
            tvProvinsi.text = provinsi.getString("name")
            tvKota.tag = wilayah
            tvKota.text = wilayah.getString("name")
            tvKecamatan.tag = kecamatan
            tvKecamatan.text = kecamatan.getString("name")
            tvKelurahan.tag = kelurahan
            tvKelurahan.text = kelurahan.getString("name")
            tvKodePos.tag = result.getString("kodePos")
            tvKodePos.text = result.getString("kodePos")

        } else if (requestCode == rcNIK && resultCode == Activity.RESULT_OK && data != null) {
            // The load button is hidden once an image is chosen, and the picked bitmap is shown in
            // ivNik before it is encoded.
            val selectedImage = data.data
            btnLoadNIK.visibility = View.GONE
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, selectedImage)
                ivNik.setImageBitmap(bitmap)

                val baos = ByteArrayOutputStream()
                // The bitmap is read back from the ImageView's drawable, which must be a
                // BitmapDrawable for the cast to succeed.
                val drawable = ivNik.drawable
                drawable as BitmapDrawable
                // JPEG at quality 50 shrinks the upload. Base64.DEFAULT output includes line
                // breaks.
                drawable.bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)

                val imageBytes = baos.toByteArray()
                val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
                // etNIK's current text becomes the upload name. The gallery button required it to
                // be non-empty when it was pressed.
                val nik = etNIK.text.toString()
                uploadToServer("nik", nik, encodedImage)

            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (requestCode == rcNPWP && resultCode == Activity.RESULT_OK && data != null) {
            // Same flow as the NIK branch, using ivNPWP, the npwp type and etNPWP's text.
            val selectedImage = data.data
            btnLoadNPWP.visibility = View.GONE
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, selectedImage)
                ivNPWP.setImageBitmap(bitmap)

                val baos = ByteArrayOutputStream()
                val drawable = ivNPWP.drawable
                drawable as BitmapDrawable
                drawable.bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)

                val imageBytes = baos.toByteArray()
                val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
                val npwp = etNPWP.text.toString()
                uploadToServer("npwp", npwp, encodedImage)

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
