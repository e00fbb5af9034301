/*
 * Builds the application's single Swing window: a header with the manufacturer picker, adapter
 * name, connection status and subscription badge, above seven tabs for the live gauges, fault
 * codes, parameter table, mileage check, AI report, licence and adapter connection. Every
 * coroutine runs on a scope bound to the Swing dispatcher, so UI code runs on the event thread and
 * adapter or network calls are moved to the IO dispatcher with withContext. State comes in through
 * flows on DesktopDataHolder and DesktopActivationManager, which the collectors started in
 * setupListeners turn into label, button and table updates. The init block sets up the layout,
 * then the listeners and collectors, then loads the port lists and parameter rows, in that order.
 * Live HUD monitoring and table polling both talk to the same adapter, and starting either one
 * stops the other.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.connection.DesktopObdHelper
import com.garrinia.desktop.core.ActivationResult
import com.garrinia.desktop.core.DesktopActivationManager
import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.DesktopPidDefinition
import com.garrinia.desktop.core.DesktopUserTier
import com.garrinia.desktop.core.ManufacturerPidService
import com.garrinia.desktop.core.PidCategory
import com.garrinia.desktop.core.VehicleManufacturer
import com.garrinia.desktop.ui.components.CosmicHudPanel
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import javax.swing.table.DefaultTableModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Main frame: owns the OBD helper, the coroutine scope and every widget, and wires button clicks
 * to adapter, DTC, mileage, AI and licence actions.
 */
class MainWindow : JFrame("GARRINIA — Автомобильная Диагностика и AI Эксперт (Windows Edition)") {

    /**
     * The one adapter helper shared by the connect buttons, monitoring toggle, table polling and
     * window close handler.
     */
    internal val obdHelper = DesktopObdHelper()
    /**
     * Launched blocks start on the Swing event thread, so they can touch widgets directly.
     * SupervisorJob keeps one failing child, such as a collector or an action, from cancelling its
     * siblings.
     */
    private val scope = CoroutineScope(Dispatchers.Swing + SupervisorJob())

    // --- HEADER & STATUS ---
    private val statusLabel = JLabel("🔴 Отключено")
    /**
     * Text is replaced by the connectedDeviceName collector as "Адаптер: " plus the emitted name.
     */
    private val deviceLabel = JLabel("Адаптер: Не выбран")
    /**
     * Initial text only; updateTierUI rewrites text and colours for whatever tier is current.
     */
    private val tierBadgeLabel = JLabel("⭐ FREE")
    /**
     * Holds VehicleManufacturer constants; the renderer set in setupUI shows their displayName
     * rather than the constant name.
     */
    private val mfrCombo = JComboBox(VehicleManufacturer.values())

    // --- TAB 1: HUD ---
    private val cosmicHudPanel = CosmicHudPanel()
    /**
     * Its label is set in four places (this listener, disconnect, the isConnected collector and
     * startPollingParameters); all of them must agree with DesktopDataHolder.isMonitoring, which
     * decides what the next click does.
     */
    internal val btnToggleMonitoring = JButton("▶ Старт мониторинга")

    // --- TAB 2: DTC ---
    private val dtcTableModel = DefaultTableModel(arrayOf("Система", "Код", "Важность", "Описание", "Рекомендация"), 0)
    /**
     * Rows are rebuilt in full from DesktopDataHolder.dtcList by a collector; nothing else writes
     * to this model.
     */
    private val dtcTable = JTable(dtcTableModel)
    /**
     * Not tier-gated, unlike the clear, mileage and AI buttons.
     */
    internal val btnScanDtc = JButton("Запустить глубокую диагностику DTC (Все блоки)")
    private val btnClearDtc = JButton("Сбросить ошибки (Clear DTC)")

    // --- TAB 3: PARAMS ---
    private val paramsTableModel = DefaultTableModel(arrayOf("Категория", "PID", "Название параметра", "Значение", "Ед. изм."), 0)
    private val paramsTable = JTable(paramsTableModel)
    /**
     * These strings must match the category names built in filterParametersTable word for word,
     * since the filter compares plain strings.
     */
    private val categoryCombo = JComboBox(arrayOf("Все категории", "Двигатель", "АКПП / Вариатор", "ABS / ESP", "Батарея", "Выхлоп"))
    private val searchField = JTextField(15)
    /**
     * Gated to PRO or PRO+; its label flips between start and stop with isPollingParams.
     */
    private val btnToggleParamsPoll = JButton("▶ Опрашивать параметры")
    /**
     * Polling flag read by the IO loop between PIDs; cleared by stopPollingParameters so the loop
     * also exits at its next check.
     */
    private var isPollingParams = false
    /**
     * Handle of the running poll loop; null whenever polling is stopped.
     */
    private var paramsJob: Job? = null

    // --- TAB 4: MILEAGE ---
    internal val mileageTableModel = DefaultTableModel(arrayOf("Блок автомобиля", "Считанный пробег", "Статус"), 0)
    private val mileageTable = JTable(mileageTableModel)
    /**
     * Cleared rows and verdict text are left to checkMileageAction; the click handler only empties
     * the table first.
     */
    internal val mileageVerdictLabel = JLabel("Нажмите кнопку ниже для сканирования пробега из блоков ЭБУ, BSI и АКПП")
    internal val btnCheckMileage = JButton("🔍 Проверить пробег во всех блоках")

    // --- TAB 5: AI ---
    internal val aiOutputArea = JTextArea()
    internal val btnRunAiAnalysis = JButton("🤖 Запустить AI Анализ автомобиля")

    // --- TAB 6: ACTIVATION ---
    internal val codeInputField = JTextField(20)
    /**
     * Its text is read and trimmed at click time; an empty key stops with a warning before any
     * coroutine starts.
     */
    internal val btnActivateCode = JButton("🔑 Активировать ключ")
    /**
     * Shared by both trial steps: requesting the code and verifying it both read the e-mail from
     * this field.
     */
    private val emailTrialField = JTextField(20)
    private val otpTrialField = JTextField(8)
    private val btnRequestOtp = JButton("1. Получить код на Email")
    private val btnVerifyOtp = JButton("2. Активировать 7 дней PRO+")

    /**
     * The device ID is read once when the frame is built; the copy button reads it again at click
     * time.
     */
    private val deviceIdLabel = JLabel("ID Устройства: ${DesktopActivationManager.getDeviceId()}")
    private val currentTierInfoLabel = JLabel("Текущий тариф: FREE (Базовый доступ)")
    private val btnBuyPro = JButton("💳 Купить PRO / PRO+ на сайте (от 500 ₽)")

    // --- TAB 7: CONNECTION (USB / BT / WIFI) ---
    private val usbPortCombo = JComboBox<String>()
    /**
     * The first entry is the default selection, and 38400 is also the fallback if no rate can be
     * parsed.
     */
    private val usbBaudCombo = JComboBox(arrayOf("38400", "115200", "9600", "500000", "2000000"))
    private val btnUsbConnect = JButton("🔌 Подключить USB / K-Line")
    private val btnUsbRefresh = JButton("🔄 Обновить порты")

    /**
     * Filled from the same port list as the USB combo by refreshAllPorts.
     */
    private val btPortCombo = JComboBox<String>()
    private val btBaudCombo = JComboBox(arrayOf("38400", "115200", "9600"))
    private val btnBtConnect = JButton("📡 Подключить Bluetooth")
    private val btnBtRefresh = JButton("🔄 Обновить Bluetooth порты")
    private val btnOpenBtSettings = JButton("⚙️ Настройки Bluetooth Windows")

    /**
     * Starts with the same values the first preset button fills in.
     */
    private val wifiHostField = JTextField("192.168.0.10", 12)
    private val wifiPortField = JTextField("35000", 6)
    private val btnWifiConnect = JButton("📶 Подключить Wi-Fi")
    /**
     * Each preset only rewrites the host and port fields; connecting still needs the Wi-Fi button.
     */
    private val btnPresetElm = JButton("ELM327 (192.168.0.10:35000)")
    private val btnPresetVgate = JButton("VGate (192.168.0.123:35000)")
    private val btnPresetVag = JButton("VAG (192.168.4.1:35000)")
    private val btnPresetObdLink = JButton("OBDLink (192.168.0.10:23)")

    /**
     * Disabled at start; the isConnected collector enables it only while connected.
     */
    private val btnGlobalDisconnect = JButton("❌ Отключить адаптер")
    /**
     * Shows the whole DesktopDataHolder.connectionLog, replaced on every emission, not appended.
     */
    private val logTextArea = JTextArea()

    /**
     * Order matters: setupUI creates the layout the listeners attach to, and
     * loadParametersForSelectedMfr must run before any filter call, because it assigns
     * currentPidsList.
     */
    init {
        defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        // Default size 1360×880; the minimum of 1100×740 keeps the tab toolbars from wrapping too
        // far.
        setSize(1360, 880)
        minimumSize = Dimension(1100, 740)
        setLocationRelativeTo(null)

        setupUI()
        setupListeners()
        // Fills both port combos once at start; after that only the refresh buttons reload them.
        refreshAllPorts()
        // Reads the manufacturer from DesktopDataHolder, not from the combo, and fills the
        // parameter table with "--" values.
        loadParametersForSelectedMfr()

        // Начальное состояние UI по текущему тарифу
        updateTierUI(DesktopActivationManager.getUserTier())

        // Swing notifies window listeners before EXIT_ON_CLOSE ends the process, so the adapter is
        // disconnected on close.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                obdHelper.disconnect()
            }
        })
    }

    /**
     * Replaces the content pane with a BorderLayout root: header in NORTH, the seven-tab pane in
     * CENTER. The license and connection tabs come from their own builder methods.
     */
    private fun setupUI() {
        val root = JPanel(BorderLayout(10, 10))
        root.border = EmptyBorder(10, 10, 10, 10)
        contentPane = root

        // --- HEADER ---
        val headerPanel = JPanel(BorderLayout(15, 10))
        // A one-pixel bottom line under the header plus inner padding.
        headerPanel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Color(40, 60, 90)),
            EmptyBorder(5, 5, 10, 5)
        )

        val titlePanel = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0))
        val titleLabel = JLabel("🚀 GARRINIA PRO [WINDOWS]")
        titleLabel.font = Font("SansSerif", Font.BOLD, 18)
        titleLabel.foreground = Color(0, 240, 255)

        tierBadgeLabel.font = Font("SansSerif", Font.BOLD, 12)
        tierBadgeLabel.isOpaque = true
        tierBadgeLabel.background = Color(30, 45, 65)
        tierBadgeLabel.foreground = Color(160, 200, 255)
        // Semi-transparent cyan outline around the tier badge; the badge's fill and text colours
        // change later in updateTierUI.
        tierBadgeLabel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color(0, 240, 255, 100), 1),
            EmptyBorder(3, 8, 3, 8)
        )

        titlePanel.add(titleLabel)
        titlePanel.add(tierBadgeLabel)

        val headerRight = JPanel(FlowLayout(FlowLayout.RIGHT, 15, 0))
        val mfrLabel = JLabel("Марка авто:")
        mfrLabel.foreground = Color(180, 200, 220)
        // Показываем в списке название марки вместо имени константы
        mfrCombo.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                isSelected: Boolean,
                cellHasFocus: Boolean
            ): Component {
                val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                // The super call returns this renderer itself, a JLabel, so setting text
                // afterwards changes the cell shown; non-manufacturer values keep their default
                // toString text.
                if (value is VehicleManufacturer) text = value.displayName
                return component
            }
        }

        statusLabel.font = Font("SansSerif", Font.BOLD, 13)
        statusLabel.foreground = Color(255, 80, 80)

        btnGlobalDisconnect.font = Font("SansSerif", Font.BOLD, 12)
        btnGlobalDisconnect.background = Color(180, 40, 40)
        btnGlobalDisconnect.foreground = Color.WHITE
        // Starts disabled; only the isConnected collector turns it on.
        btnGlobalDisconnect.isEnabled = false

        headerRight.add(mfrLabel)
        headerRight.add(mfrCombo)
        val separator = JSeparator(SwingConstants.VERTICAL)
        separator.preferredSize = Dimension(2, 20)
        headerRight.add(separator)
        headerRight.add(deviceLabel)
        headerRight.add(statusLabel)
        headerRight.add(btnGlobalDisconnect)

        headerPanel.add(titlePanel, BorderLayout.WEST)
        headerPanel.add(headerRight, BorderLayout.EAST)
        root.add(headerPanel, BorderLayout.NORTH)

        // --- MAIN TABBED PANEL ---
        val tabbedPane = JTabbedPane()
        tabbedPane.font = Font("SansSerif", Font.BOLD, 13)

        // TAB 1: HUD
        val hudContainer = JPanel(BorderLayout())
        val hudControls = JPanel(FlowLayout(FlowLayout.LEFT, 15, 8))
        btnToggleMonitoring.font = Font("SansSerif", Font.BOLD, 13)
        hudControls.add(btnToggleMonitoring)
        hudControls.add(JLabel("Космический кокпит реального времени (60 FPS)").apply { foreground = Color(120, 150, 180) })
        hudContainer.add(hudControls, BorderLayout.NORTH)
        hudContainer.add(cosmicHudPanel, BorderLayout.CENTER)
        // Tab order: HUD, DTC, parameters, mileage, AI, licence, connection.
        tabbedPane.addTab("🛸 Космический HUD", hudContainer)

        // TAB 2: DTC
        val dtcPanel = JPanel(BorderLayout(10, 10))
        val dtcToolbar = JPanel(FlowLayout(FlowLayout.LEFT, 12, 8))
        btnScanDtc.font = Font("SansSerif", Font.BOLD, 13)
        btnClearDtc.font = Font("SansSerif", Font.BOLD, 13)
        dtcToolbar.add(btnScanDtc)
        dtcToolbar.add(btnClearDtc)
        dtcPanel.add(dtcToolbar, BorderLayout.NORTH)

        // Fixed heights give each table row room for one line of larger text.
        dtcTable.rowHeight = 28
        dtcTable.font = Font("SansSerif", Font.PLAIN, 13)
        dtcTable.tableHeader.font = Font("SansSerif", Font.BOLD, 13)
        dtcPanel.add(JScrollPane(dtcTable), BorderLayout.CENTER)
        tabbedPane.addTab("🔍 Диагностика DTC (Все блоки)", dtcPanel)

        // TAB 3: PARAMS
        val paramsPanel = JPanel(BorderLayout(10, 10))
        val paramsToolbar = JPanel(FlowLayout(FlowLayout.LEFT, 12, 8))
        btnToggleParamsPoll.font = Font("SansSerif", Font.BOLD, 13)
        paramsToolbar.add(btnToggleParamsPoll)
        paramsToolbar.add(JLabel("Категория:"))
        paramsToolbar.add(categoryCombo)
        paramsToolbar.add(JLabel("Поиск:"))
        paramsToolbar.add(searchField)
        paramsPanel.add(paramsToolbar, BorderLayout.NORTH)

        paramsTable.rowHeight = 26
        paramsTable.font = Font("SansSerif", Font.PLAIN, 13)
        paramsTable.tableHeader.font = Font("SansSerif", Font.BOLD, 13)
        paramsPanel.add(JScrollPane(paramsTable), BorderLayout.CENTER)
        tabbedPane.addTab("📊 Расширенные параметры", paramsPanel)

        // TAB 4: MILEAGE
        val mileagePanel = JPanel(BorderLayout(12, 12))
        mileagePanel.border = EmptyBorder(15, 15, 15, 15)
        val mileageTop = JPanel(FlowLayout(FlowLayout.LEFT, 15, 5))
        btnCheckMileage.font = Font("SansSerif", Font.BOLD, 14)
        mileageTop.add(btnCheckMileage)
        mileageVerdictLabel.font = Font("SansSerif", Font.BOLD, 14)
        mileageVerdictLabel.foreground = Color(0, 240, 255)
        mileagePanel.add(mileageTop, BorderLayout.NORTH)

        mileageTable.rowHeight = 30
        mileageTable.font = Font("SansSerif", Font.PLAIN, 14)
        mileageTable.tableHeader.font = Font("SansSerif", Font.BOLD, 14)
        mileagePanel.add(JScrollPane(mileageTable), BorderLayout.CENTER)
        // The verdict label sits below the table and is filled by checkMileageAction.
        mileagePanel.add(mileageVerdictLabel, BorderLayout.SOUTH)
        tabbedPane.addTab("⏱️ Проверка пробега", mileagePanel)

        // TAB 5: AI DIAGNOSTIC
        val aiPanel = JPanel(BorderLayout(10, 10))
        aiPanel.border = EmptyBorder(10, 10, 10, 10)
        val aiTop = JPanel(FlowLayout(FlowLayout.LEFT, 12, 8))
        btnRunAiAnalysis.font = Font("SansSerif", Font.BOLD, 14)
        aiTop.add(btnRunAiAnalysis)
        aiPanel.add(aiTop, BorderLayout.NORTH)

        // Read-only output: the AI action writes the report; the user cannot type here.
        aiOutputArea.isEditable = false
        aiOutputArea.background = Color(10, 17, 30)
        aiOutputArea.foreground = Color(220, 240, 255)
        aiOutputArea.font = Font("SansSerif", Font.PLAIN, 14)
        aiOutputArea.margin = Insets(12, 12, 12, 12)
        aiOutputArea.text = "Нажмите «Запустить AI Анализ», чтобы получить развернутую экспертную оценку состояния систем автомобиля."
        aiPanel.add(JScrollPane(aiOutputArea), BorderLayout.CENTER)
        tabbedPane.addTab("🤖 AI Диагност", aiPanel)

        // TAB 6: LICENSE
        val licensePanel = createLicensePanel()
        // Built by createLicensePanel, which also styles the fields declared at class level.
        tabbedPane.addTab("🔑 Лицензия и Тарифы", licensePanel)

        // TAB 7: CONNECTION (USB / BT / WIFI)
        val connectionPanel = createConnectionPanel()
        tabbedPane.addTab("📡 Подключение (USB / BT / Wi-Fi)", connectionPanel)

        // The tab pane takes all space left under the header.
        root.add(tabbedPane, BorderLayout.CENTER)
    }

    /**
     * Builds three inner tabs for USB, Bluetooth and Wi-Fi, each a form row with a hint line
     * below, and puts the shared log console under them.
     */
    private fun createConnectionPanel(): JPanel {
        val rootPanel = JPanel(BorderLayout(10, 10))
        rootPanel.border = EmptyBorder(10, 10, 10, 10)

        val modeTabs = JTabbedPane()
        modeTabs.font = Font("SansSerif", Font.BOLD, 13)

        // MODE 1: USB WIRED
        val usbPanel = JPanel(BorderLayout(10, 10))
        usbPanel.border = EmptyBorder(15, 15, 15, 15)
        val usbForm = JPanel(FlowLayout(FlowLayout.LEFT, 15, 10))
        usbForm.add(JLabel("USB COM-Порт:"))
        // Fixed width so long port names from the refresh list fit.
        usbPortCombo.preferredSize = Dimension(260, 32)
        usbForm.add(usbPortCombo)
        usbForm.add(btnUsbRefresh)

        usbForm.add(JLabel("Скорость:"))
        usbForm.add(usbBaudCombo)
        btnUsbConnect.font = Font("SansSerif", Font.BOLD, 13)
        btnUsbConnect.background = Color(0, 180, 240)
        btnUsbConnect.foreground = Color.BLACK
        usbForm.add(btnUsbConnect)

        val usbNote = JLabel("<html>💡 <b>Поддержка адаптеров:</b> FTDI (FT232R), CH340, CP2102, Prolific PL2303, ELS27, K-Line VAG-COM 409.1.</html>").apply {
            foreground = Color(140, 170, 200)
        }
        usbPanel.add(usbForm, BorderLayout.NORTH)
        usbPanel.add(usbNote, BorderLayout.SOUTH)
        // USB and Bluetooth tabs are built the same way; both use serial ports listed by
        // refreshAllPorts.
        modeTabs.addTab("🔌 USB / K-Line Кабель", usbPanel)

        // MODE 2: BLUETOOTH ELM327
        val btPanel = JPanel(BorderLayout(10, 10))
        btPanel.border = EmptyBorder(15, 15, 15, 15)
        val btTop = JPanel(FlowLayout(FlowLayout.LEFT, 15, 10))
        btTop.add(JLabel("Bluetooth Порт:"))
        btPortCombo.preferredSize = Dimension(260, 32)
        btTop.add(btPortCombo)
        btTop.add(btnBtRefresh)

        btTop.add(JLabel("Скорость:"))
        btTop.add(btBaudCombo)
        btnBtConnect.font = Font("SansSerif", Font.BOLD, 13)
        btnBtConnect.background = Color(0, 220, 130)
        btnBtConnect.foreground = Color.BLACK
        btTop.add(btnBtConnect)
        btTop.add(btnOpenBtSettings)

        val btNote = JLabel("<html>📡 <b>Инструкция по Bluetooth:</b> 1. Включите Bluetooth на ноутбуке. 2. Спарьте сканер в настройках Windows (PIN: 1234 или 0000). 3. Нажмите «Обновить порты» и выберите порт сканера.</html>").apply {
            foreground = Color(140, 170, 200)
        }
        btPanel.add(btTop, BorderLayout.NORTH)
        btPanel.add(btNote, BorderLayout.SOUTH)
        modeTabs.addTab("📡 Bluetooth ELM327", btPanel)

        // MODE 3: WI-FI ELM327
        val wifiPanel = JPanel(BorderLayout(10, 10))
        wifiPanel.border = EmptyBorder(15, 15, 15, 15)
        val wifiForm = JPanel(FlowLayout(FlowLayout.LEFT, 15, 10))
        wifiForm.add(JLabel("IP-Адрес:"))
        wifiHostField.font = Font("Monospaced", Font.BOLD, 14)
        wifiForm.add(wifiHostField)

        wifiForm.add(JLabel("Порт:"))
        wifiPortField.font = Font("Monospaced", Font.BOLD, 14)
        wifiForm.add(wifiPortField)
        btnWifiConnect.font = Font("SansSerif", Font.BOLD, 13)
        btnWifiConnect.background = Color(160, 100, 255)
        btnWifiConnect.foreground = Color.WHITE
        wifiForm.add(btnWifiConnect)

        // Preset buttons only fill the host and port fields; see their listeners.
        val presetsPanel = JPanel(FlowLayout(FlowLayout.LEFT, 10, 5))
        presetsPanel.add(JLabel("Быстрые пресеты:"))
        presetsPanel.add(btnPresetElm)
        presetsPanel.add(btnPresetVgate)
        presetsPanel.add(btnPresetVag)
        presetsPanel.add(btnPresetObdLink)

        val wifiCenter = JPanel(BorderLayout(5, 5))
        wifiCenter.add(wifiForm, BorderLayout.NORTH)
        wifiCenter.add(presetsPanel, BorderLayout.SOUTH)

        val wifiNote = JLabel("<html>📶 <b>Инструкция по Wi-Fi:</b> 1. Подключите ноутбук к Wi-Fi сети автосканера (напр. WiFi_OBDII или V-LINK). 2. Нажмите «Подключить Wi-Fi».</html>").apply {
            foreground = Color(140, 170, 200)
        }
        wifiPanel.add(wifiCenter, BorderLayout.NORTH)
        wifiPanel.add(wifiNote, BorderLayout.SOUTH)
        modeTabs.addTab("📶 Wi-Fi ELM327", wifiPanel)

        // The mode tabs take NORTH at their preferred height, leaving CENTER for the log console.
        rootPanel.add(modeTabs, BorderLayout.NORTH)

        // Console Area
        logTextArea.isEditable = false
        logTextArea.background = Color(10, 15, 25)
        logTextArea.foreground = Color(0, 240, 255)
        logTextArea.font = Font("Monospaced", Font.PLAIN, 12)
        val logScroll = JScrollPane(logTextArea)
        // The titled border labels the console as the adapter exchange log.
        logScroll.border = BorderFactory.createTitledBorder("Терминал обмена данными с адаптером")
        rootPanel.add(logScroll, BorderLayout.CENTER)

        return rootPanel
    }

    /**
     * Stacks four cards vertically (status, key entry, e-mail trial, purchase) with 15-pixel
     * struts between them.
     */
    private fun createLicensePanel(): JPanel {
        val panel = JPanel()
        // BoxLayout needs the panel it lays out, so it is set after construction.
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = EmptyBorder(20, 25, 20, 25)

        // Status card
        val statusCard = JPanel(GridLayout(2, 1, 5, 5))
        statusCard.border = BorderFactory.createTitledBorder("Текущий статус приложения")
        currentTierInfoLabel.font = Font("SansSerif", Font.BOLD, 15)
        currentTierInfoLabel.foreground = Color(0, 240, 255)
        deviceIdLabel.font = Font("Monospaced", Font.PLAIN, 13)
        deviceIdLabel.foreground = Color(180, 200, 220)

        val devPanel = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0))
        devPanel.add(deviceIdLabel)
        val btnCopyId = JButton("📋 Скопировать ID")
        btnCopyId.addActionListener {
            val sel = StringSelection(DesktopActivationManager.getDeviceId())
            // The same StringSelection serves as both the clipboard contents and its owner.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(sel, sel)
            JOptionPane.showMessageDialog(this, "ID Устройства скопирован в буфер обмена!", "Успешно", JOptionPane.INFORMATION_MESSAGE)
        }
        devPanel.add(btnCopyId)
        statusCard.add(currentTierInfoLabel)
        statusCard.add(devPanel)
        panel.add(statusCard)
        panel.add(Box.createVerticalStrut(15))

        // Key entry card
        val keyCard = JPanel(FlowLayout(FlowLayout.LEFT, 12, 10))
        keyCard.border = BorderFactory.createTitledBorder("Активация лицензионного ключа (PRO / PRO+)")
        codeInputField.font = Font("Monospaced", Font.BOLD, 15)
        btnActivateCode.font = Font("SansSerif", Font.BOLD, 13)
        btnActivateCode.background = Color(0, 180, 220)
        btnActivateCode.foreground = Color.BLACK
        keyCard.add(JLabel("Ключ активации:"))
        keyCard.add(codeInputField)
        keyCard.add(btnActivateCode)
        panel.add(keyCard)
        panel.add(Box.createVerticalStrut(15))

        // Trial OTP card
        val trialCard = JPanel(GridLayout(2, 1, 10, 10))
        // Two-row grid: row one requests the code by e-mail, row two verifies it.
        trialCard.border = BorderFactory.createTitledBorder("🎁 Бесплатный пробный PRO+ доступ на 7 дней")
        val trialRow1 = JPanel(FlowLayout(FlowLayout.LEFT, 12, 5))
        trialRow1.add(JLabel("Ваш E-mail:"))
        trialRow1.add(emailTrialField)
        trialRow1.add(btnRequestOtp)

        val trialRow2 = JPanel(FlowLayout(FlowLayout.LEFT, 12, 5))
        trialRow2.add(JLabel("Код из письма:"))
        otpTrialField.font = Font("Monospaced", Font.BOLD, 15)
        trialRow2.add(otpTrialField)
        trialRow2.add(btnVerifyOtp)

        trialCard.add(trialRow1)
        trialCard.add(trialRow2)
        panel.add(trialCard)
        panel.add(Box.createVerticalStrut(15))

        // Buy card
        val buyCard = JPanel(FlowLayout(FlowLayout.LEFT, 15, 10))
        buyCard.border = BorderFactory.createTitledBorder("Купить лицензию онлайн")
        btnBuyPro.font = Font("SansSerif", Font.BOLD, 14)
        btnBuyPro.background = Color(16, 185, 129)
        btnBuyPro.foreground = Color.WHITE
        buyCard.add(btnBuyPro)
        buyCard.add(JLabel("Бессрочная активация без обязательных подписок").apply { foreground = Color(150, 180, 200) })
        panel.add(buyCard)

        return panel
    }

    /**
     * Registers every click handler and then starts the flow collectors that mirror shared state
     * into the UI. Long-running work is launched on scope, and each button that starts it is
     * disabled until the work ends.
     */
    private fun setupListeners() {
        // 1. MFR changed
        mfrCombo.addActionListener {
            // A null or non-manufacturer selection falls back to AUTO_DETECT.
            val selected = (mfrCombo.selectedItem as? VehicleManufacturer) ?: VehicleManufacturer.AUTO_DETECT
            // Must be written before the reload below, since loadParametersForSelectedMfr reads
            // the manufacturer from DesktopDataHolder, not from the combo.
            DesktopDataHolder.selectedManufacturer.value = selected
            DesktopDataHolder.log("Выбран профиль марки: ${selected.displayName}")
            // Rebuilding the table also resets every shown value to "--".
            loadParametersForSelectedMfr()
        }

        // 2. Category filter / Search field
        categoryCombo.addActionListener { filterParametersTable() }
        // A text field's action fires on Enter, so the search is applied when Enter is pressed,
        // not on each keystroke.
        searchField.addActionListener { filterParametersTable() }

        // 3. Serial USB Connect
        btnUsbConnect.addActionListener {
            // Without a selected port the click does nothing.
            val port = usbPortCombo.selectedItem as? String ?: return@addActionListener
            // Every entry in the rate combo is numeric, so 38400 is used only when nothing is
            // selected.
            val baud = (usbBaudCombo.selectedItem as? String)?.toIntOrNull() ?: 38400
            scope.launch { connectSerialAction(btnUsbConnect, port, baud) }
        }
        btnUsbRefresh.addActionListener { refreshAllPorts() }

        // 4. Serial BT Connect
        btnBtConnect.addActionListener {
            // Same port and rate handling as USB, from the Bluetooth combos.
            val port = btPortCombo.selectedItem as? String ?: return@addActionListener
            val baud = (btBaudCombo.selectedItem as? String)?.toIntOrNull() ?: 38400
            scope.launch { connectSerialAction(btnBtConnect, port, baud) }
        }
        btnBtRefresh.addActionListener { refreshAllPorts() }
        btnOpenBtSettings.addActionListener {
            try {
                // Asks the Windows shell to open the Bluetooth settings page; if the process
                // cannot start, a dialog names the settings path instead.
                ProcessBuilder("cmd", "/c", "start", "ms-settings:bluetooth").start()
            } catch (e: Exception) {
                JOptionPane.showMessageDialog(this, "Откройте Параметры Windows ➔ Устройства ➔ Bluetooth", "Bluetooth", JOptionPane.INFORMATION_MESSAGE)
            }
        }

        // 5. Wi-Fi Connect
        btnWifiConnect.addActionListener {
            // The host is only trimmed; whatever text is left is passed to connectWifi.
            val host = wifiHostField.text.trim()
            // A port that is not a number, for example "abc", becomes 35000.
            val port = wifiPortField.text.trim().toIntOrNull() ?: 35000
            scope.launch {
                // Disabled during the attempt so the button cannot start a second connect while
                // one is in progress.
                btnWifiConnect.isEnabled = false
                try {
                    withContext(Dispatchers.IO) { obdHelper.connectWifi(host, port) }
                } finally {
                    // Stays disabled after a successful connect and comes back after a failure;
                    // the isConnected collector sets the same state.
                    btnWifiConnect.isEnabled = !DesktopDataHolder.isConnected.value
                }
            }
        }
        // Presets only overwrite the two fields; the OBDLink preset differs by using port 23.
        btnPresetElm.addActionListener { wifiHostField.text = "192.168.0.10"; wifiPortField.text = "35000" }
        btnPresetVgate.addActionListener { wifiHostField.text = "192.168.0.123"; wifiPortField.text = "35000" }
        btnPresetVag.addActionListener { wifiHostField.text = "192.168.4.1"; wifiPortField.text = "35000" }
        btnPresetObdLink.addActionListener { wifiHostField.text = "192.168.0.10"; wifiPortField.text = "23" }

        // 6. Disconnect & Polling
        btnGlobalDisconnect.addActionListener {
            // Table polling is stopped as well, and the monitoring label reset; connect and
            // disconnect button states follow from the isConnected collector.
            obdHelper.disconnect()
            stopPollingParameters()
            btnToggleMonitoring.text = "▶ Старт мониторинга"
        }

        btnToggleMonitoring.addActionListener {
            // The shared monitoring flag, not the button text, decides which way the toggle goes.
            if (DesktopDataHolder.isMonitoring.get()) {
                obdHelper.stopMonitoring()
                btnToggleMonitoring.text = "▶ Старт мониторинга"
            } else {
                // The HUD and the table poll use the same adapter, so the table poll stops before
                // monitoring starts.
                stopPollingParameters() // Остановить табличный опрос
                obdHelper.startMonitoring()
                btnToggleMonitoring.text = "⏹ Стоп мониторинга"
            }
        }

        btnToggleParamsPoll.addActionListener {
            val tier = DesktopActivationManager.getUserTier()
            // Tier is read at click time; FREE gets the upgrade dialog, PRO and PRO+ go on.
            if (tier == DesktopUserTier.FREE) {
                showProRequiredDialog("Расширенные марочные параметры")
                return@addActionListener
            }

            // Same button starts or stops; startPollingParameters may still refuse if nothing is
            // connected.
            if (isPollingParams) {
                stopPollingParameters()
            } else {
                startPollingParameters()
            }
        }

        // 7. Scan & Clear DTC
        btnScanDtc.addActionListener {
            // The button is disabled for the whole scan and re-enabled in finally, even if the
            // scan throws.
            scope.launch {
                btnScanDtc.isEnabled = false
                try {
                    scanDtcAction()
                } finally {
                    btnScanDtc.isEnabled = true
                }
            }
        }
        btnClearDtc.addActionListener {
            val tier = DesktopActivationManager.getUserTier()
            // FREE users are blocked before the confirmation dialog is shown.
            if (tier == DesktopUserTier.FREE) {
                showProRequiredDialog("Сброс кодов ошибок во всех блоках")
                return@addActionListener
            }
            // Clearing runs only on YES; NO or closing the dialog leaves the codes alone.
            val confirm = JOptionPane.showConfirmDialog(this, "Вы уверены, что хотите сбросить коды ошибок во всех блоках?", "Подтверждение сброса", JOptionPane.YES_NO_OPTION)
            if (confirm == JOptionPane.YES_OPTION) {
                scope.launch {
                    clearDtcAction()
                }
            }
        }

        // 8. Mileage Check
        btnCheckMileage.addActionListener {
            // FREE is blocked; PRO and PRO+ may run the mileage check.
            val tier = DesktopActivationManager.getUserTier()
            if (tier == DesktopUserTier.FREE) {
                showProRequiredDialog("Проверка реального пробега в блоках ЭБУ / АКПП")
                return@addActionListener
            }
            scope.launch {
                btnCheckMileage.isEnabled = false
                // Old rows are cleared before the check so results of a previous run never mix
                // with new ones.
                mileageTableModel.rowCount = 0
                try {
                    checkMileageAction()
                } finally {
                    btnCheckMileage.isEnabled = true
                }
            }
        }

        // 9. AI Analysis
        btnRunAiAnalysis.addActionListener {
            val tier = DesktopActivationManager.getUserTier()
            // Only PRO+ passes; PRO gets the PRO+ dialog, not the PRO one.
            if (tier != DesktopUserTier.PRO_PLUS) {
                showProPlusRequiredDialog("Нейросетевой ИИ-Диагност")
                return@addActionListener
            }
            scope.launch {
                btnRunAiAnalysis.isEnabled = false
                try {
                    aiAdviceAction()
                } finally {
                    btnRunAiAnalysis.isEnabled = true
                }
            }
        }

        // 10. Licenses & Activations
        btnActivateCode.addActionListener {
            val code = codeInputField.text.trim()
            // The key is trimmed first, so a key of only spaces also counts as empty.
            if (code.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Введите ключ активации", "Внимание", JOptionPane.WARNING_MESSAGE)
                return@addActionListener
            }
            scope.launch {
                btnActivateCode.isEnabled = false
                try {
                    activateCodeAction(code)
                } finally {
                    btnActivateCode.isEnabled = true
                }
            }
        }

        btnRequestOtp.addActionListener {
            val email = emailTrialField.text.trim()
            // The only e-mail check is that the text contains "@".
            if (!email.contains("@")) {
                JOptionPane.showMessageDialog(this, "Введите корректный E-mail", "Внимание", JOptionPane.WARNING_MESSAGE)
                return@addActionListener
            }
            scope.launch {
                btnRequestOtp.isEnabled = false
                try {
                    withContext(Dispatchers.IO) { DesktopActivationManager.requestTrialOtp(email) }
                } finally {
                    btnRequestOtp.isEnabled = true
                }
            }
        }

        btnVerifyOtp.addActionListener {
            val email = emailTrialField.text.trim()
            val otp = otpTrialField.text.trim()
            // Codes shorter than four characters are refused; the e-mail field is not checked
            // again here.
            if (otp.length < 4) {
                JOptionPane.showMessageDialog(this, "Введите код из письма", "Внимание", JOptionPane.WARNING_MESSAGE)
                return@addActionListener
            }
            scope.launch {
                btnVerifyOtp.isEnabled = false
                try {
                    val verified = withContext(Dispatchers.IO) { DesktopActivationManager.verifyTrialOtp(email, otp) }
                    // Only a Success result clears the code field; any other result leaves it for
                    // another try.
                    if (verified == ActivationResult.Success) otpTrialField.text = ""
                } finally {
                    btnVerifyOtp.isEnabled = true
                }
            }
        }

        // Opens the purchase page in the default browser; if that fails, a dialog shows the
        // address to visit.
        btnBuyPro.addActionListener {
            try {
                Desktop.getDesktop().browse(URI("https://shop.example/buy"))
            } catch (e: Exception) {
                JOptionPane.showMessageDialog(this, "Перейдите на сайт https://shop.example/buy для покупки", "Покупка PRO", JOptionPane.INFORMATION_MESSAGE)
            }
        }

        // --- Flow collectors ---
        scope.launch {
            // Keeps the badge and licence labels in step with tier changes made by activation or
            // trial verification.
            DesktopActivationManager.currentTierFlow.collect { tier ->
                updateTierUI(tier)
            }
        }
        scope.launch {
            // Sets label and button states for both connection states; losing the connection also
            // resets the monitoring button label.
            DesktopDataHolder.isConnected.collect { connected ->
                if (connected) {
                    statusLabel.text = "🟢 Подключено"
                    statusLabel.foreground = Color(46, 204, 113)
                    btnUsbConnect.isEnabled = false
                    btnBtConnect.isEnabled = false
                    btnWifiConnect.isEnabled = false
                    btnGlobalDisconnect.isEnabled = true
                } else {
                    statusLabel.text = "🔴 Отключено"
                    statusLabel.foreground = Color(255, 80, 80)
                    btnUsbConnect.isEnabled = true
                    btnBtConnect.isEnabled = true
                    btnWifiConnect.isEnabled = true
                    btnGlobalDisconnect.isEnabled = false
                    btnToggleMonitoring.text = "▶ Старт мониторинга"
                }
            }
        }
        // Each new device name replaces the adapter label text.
        scope.launch {
            DesktopDataHolder.connectedDeviceName.collect { deviceLabel.text = "Адаптер: $it" }
        }
        scope.launch {
            // Each emission carries the full log list, joined one entry per line.
            DesktopDataHolder.connectionLog.collect { logTextArea.text = it.joinToString("\n") }
        }
        scope.launch {
            // The table is cleared and refilled on each emission, so an empty list leaves it
            // empty.
            DesktopDataHolder.dtcList.collect { faults ->
                dtcTableModel.rowCount = 0
                faults.forEach { dtc ->
                    dtcTableModel.addRow(arrayOf(
                        dtc.system, dtc.code, dtc.severity,
                        dtc.description, dtc.recommendation
                    ))
                }
            }
        }

        // Live HUD
        scope.launch {
            // The panel takes numbers: the leading number of each text ("--" gives 0).
            combine(DesktopDataHolder.speedFlow, DesktopDataHolder.rpmFlow) { speed, rpm ->
                cosmicHudPanel.updateValues(speed.split(" ")[0].toFloatOrNull() ?: 0f, rpm.split(" ")[0].toFloatOrNull() ?: 0f)
            }.collect()
        }
    }

    /**
     * Disables the triggering button while connectSerial runs on the IO dispatcher, then enables
     * it again only if no connection was made.
     */
    private fun connectSerialAction(port: String, baud: Int, triggerBtn: JButton) {
        scope.launch {
            triggerBtn.isEnabled = false
            try {
                withContext(Dispatchers.IO) { obdHelper.connectSerial(port, baud) }
            } finally {
                // After a successful connect the button stays disabled, as the isConnected
                // collector would also set.
                triggerBtn.isEnabled = !DesktopDataHolder.isConnected.value
            }
        }
    }

    /**
     * Sets the header badge and the licence tab label for the given tier; called at start and on
     * every tierFlow emission.
     */
    private fun updateTierUI(tier: DesktopUserTier) {
        // Covers all three tiers: FREE, PRO and PRO+.
        when (tier) {
            DesktopUserTier.FREE -> {
                tierBadgeLabel.text = "⭐ FREE"
                tierBadgeLabel.background = Color(40, 50, 65)
                tierBadgeLabel.foreground = Color(160, 200, 255)
                currentTierInfoLabel.text = "Текущий тариф: FREE (Базовый доступ)"
                currentTierInfoLabel.foreground = Color(160, 200, 255)
            }
            DesktopUserTier.PRO -> {
                tierBadgeLabel.text = "🏆 PRO"
                tierBadgeLabel.background = Color(20, 80, 60)
                tierBadgeLabel.foreground = Color(16, 240, 150)
                currentTierInfoLabel.text = "Текущий тариф: PRO (Пожизненная лицензия)"
                currentTierInfoLabel.foreground = Color(16, 240, 150)
            }
            DesktopUserTier.PRO_PLUS -> {
                tierBadgeLabel.text = "🤖 PRO+"
                tierBadgeLabel.background = Color(60, 20, 90)
                tierBadgeLabel.foreground = Color(200, 100, 255)
                currentTierInfoLabel.text = "Текущий тариф: PRO+ (с ИИ-Диагностом)"
                currentTierInfoLabel.foreground = Color(200, 100, 255)
            }
        }
    }

    /**
     * Choice 1 ("Купить PRO") opens the purchase page; choice 0, 2 or closing the dialog (−1) does
     * nothing more here.
     */
    private fun showProRequiredDialog(featureName: String) {
        val options = arrayOf("Активировать / Пробный период", "Купить PRO", "Отмена")
        // DEFAULT_OPTION with a custom array makes the dialog return the index of the button
        // pressed.
        val choice = JOptionPane.showOptionDialog(
            this,
            "Функция «$featureName» доступна в PRO версии.\nВы можете активировать ключ или получить 7 дней PRO бесплатно на вкладке «Лицензия».",
            "Требуется PRO версия",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            options,
            options[0]
        )
        // Browser errors are ignored here, with no fallback dialog.
        if (choice == 1) {
            try {
                Desktop.getDesktop().browse(URI("https://shop.example/buy"))
            } catch (e: Exception) {}
        }
    }

    /**
     * Same as showProRequiredDialog, with PRO+ wording; index 1 again opens the purchase page.
     */
    private fun showProPlusRequiredDialog(featureName: String) {
        val options = arrayOf("Активировать / Пробный период", "Купить PRO+", "Отмена")
        val choice = JOptionPane.showOptionDialog(
            this,
            "Функция «$featureName» доступна в PRO+ версии с поддержкой ИИ.\nВы можете получить 7 дней PRO+ бесплатно на вкладке «Лицензия».",
            "Требуется PRO+ версия",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            options,
            options[0]
        )
        // Browser errors are ignored, as in the PRO dialog.
        if (choice == 1) {
            try {
                Desktop.getDesktop().browse(URI("https://shop.example/buy"))
            } catch (e: Exception) {}
        }
    }

    /**
     * Definitions for the selected manufacturer. filterParametersTable and the poll loop read it;
     * reading before loadParametersForSelectedMfr runs would throw, which the init order prevents.
     */
    private lateinit var currentPidsList: List<DesktopPidDefinition>

    /**
     * Reloads the PID list for the manufacturer in DesktopDataHolder and rebuilds the table
     * through the current filters.
     */
    private fun loadParametersForSelectedMfr() {
        val mfr = DesktopDataHolder.selectedManufacturer.value
        // Replacing the list while polling runs affects the next row lookup, since the poll loop
        // reads this field each time.
        currentPidsList = ManufacturerPidService.getPidsForManufacturer(mfr)
        filterParametersTable()
    }

    /**
     * Clears the table and adds one row per definition that passes both the category and search
     * filters, with "--" as its value until polling fills it in.
     */
    private fun filterParametersTable() {
        paramsTableModel.rowCount = 0
        // Falls back to showing all categories when nothing is selected.
        val catFilter = categoryCombo.selectedItem as? String ?: "Все категории"
        // Lowercased once so the match below is case-insensitive; for example "RPM" finds a title
        // containing "rpm".
        val query = searchField.text.trim().lowercase()

        // Row order follows currentPidsList.
        currentPidsList.forEach { p ->
            val catName = when (p.category) {
                PidCategory.ENGINE -> "Двигатель"
                PidCategory.TRANSMISSION -> "АКПП / Вариатор"
                PidCategory.ABS -> "ABS / ESP"
                PidCategory.BATTERY -> "Батарея"
                PidCategory.EMISSIONS -> "Выхлоп"
                else -> "Общие"
            }
            // Categories outside the five named map to "Общие", which the combo does not offer, so
            // those PIDs show only under "Все категории".
            if (catFilter != "Все категории" && catFilter != catName) return@forEach
            // An empty query matches everything; otherwise the query must appear in the title or
            // in the code.
            if (query.isNotEmpty() && !p.title.lowercase().contains(query) && !p.code.lowercase().contains(query)) return@forEach

            // Columns: category name, PID code, title, value placeholder, unit.
            paramsTableModel.addRow(arrayOf(catName, p.code, p.title, "--", p.unit))
        }
    }

    /**
     * Refuses to start without a connection, stops HUD monitoring, then starts an IO loop that
     * polls every visible row again and again until stopped.
     */
    private fun startPollingParameters() {
        // Checks the connection only at start; a disconnect later goes through
        // stopPollingParameters via the disconnect button.
        if (!DesktopDataHolder.isConnected.value) {
            JOptionPane.showMessageDialog(this, "Сначала подключите адаптер на вкладке «Подключение»", "Нет связи", JOptionPane.WARNING_MESSAGE)
            return
        }

        // Monitoring and polling share the adapter, so monitoring stops before the loop starts.
        obdHelper.stopMonitoring() // Остановим поллинг HUD
        btnToggleMonitoring.text = "▶ Старт мониторинга"

        // Set before launching so the loop's first check sees it as true.
        isPollingParams = true
        btnToggleParamsPoll.text = "⏹ Стоп опроса"

        // Polling runs on the IO dispatcher and walks the rows currently in the parameters table,
        // so only PIDs that pass the category and search filter are polled. Each row's code and
        // name are matched back to their definition in currentPidsList, since codes repeat within a
        // make's list; rows with no match are skipped. With
        // 10 visible rows, one sweep includes at least 10 × 50 + 200 = 700 ms of pauses on top of
        // the adapter's own response time.
        paramsJob = scope.launch(Dispatchers.IO) {
            // Ends on either cancellation or the cleared flag; after a full sweep it pauses 200
            // ms.
            while (isActive && isPollingParams) {
                // The table is read on the Swing thread, where a filter change rebuilds it; a row
                // that the rebuild has removed during the sweep is skipped.
                for (row in 0 until withContext(Dispatchers.Swing) { paramsTableModel.rowCount }) {
                    // Checked before every PID, so a stop takes effect within one PID request.
                    if (!isActive || !isPollingParams) break
                    val pidDef = withContext(Dispatchers.Swing) {
                        // The table may have shrunk since the row count was read, so out-of-range
                        // rows give null and are skipped.
                        if (row >= paramsTableModel.rowCount) return@withContext null
                        val pidCode = paramsTableModel.getValueAt(row, 1) as? String ?: return@withContext null

                        // Both code and title must match, so a row maps to exactly the definition
                        // whose code and title it shows.
                        currentPidsList.find { it.code == pidCode && it.title == paramsTableModel.getValueAt(row, 2) }
                    } ?: continue

                    try {
                        // Commands for one PID go out in a fixed order: header (ATSH),
                        // receive-address filter (ATCRA), optional session command, then the PID
                        // request itself. The value is read only from the last response. Every PID
                        // sends its own header, and a bare ATCRA resets the filter when it has none,
                        // so nothing set for the previous PID carries over.
                        obdHelper.sendRawToStream("ATSH${pidDef.targetHeader}", 150)
                        obdHelper.sendRawToStream("ATCRA${pidDef.expectedResponseHeader ?: ""}", 150)
                        // The session command is sent only for definitions that have one.
                        pidDef.sessionCmd?.let { obdHelper.sendRawToStream(it, 350) }

                        // For a PID with a session command, the four calls pass 150, 150, 350 and
                        // 500 as the second argument; without one, three calls with 150, 150 and
                        // 500.
                        val resp = obdHelper.sendRawToStream(pidDef.code, 500)
                        // The definition's own parser turns the raw reply into the display text.
                        val formattedVal = pidDef.parser(resp)

                        // The value goes into column 3 ("Значение") and is written back on the
                        // Swing thread, if the row still shows this PID. Columns 0–2 and 4 keep what
                        // filterParametersTable put there.
                        withContext(Dispatchers.Swing) {
                            if (row < paramsTableModel.rowCount && paramsTableModel.getValueAt(row, 2) == pidDef.title) paramsTableModel.setValueAt(formattedVal, row, 3)
                        }
                    } catch (e: Exception) {
                        // Ignore single errors
                    }
                    // Runs for skipped failures too, since it comes after the catch.
                    delay(50) // Короткая пауза между PID запросами
                }
                // Pause after each full sweep over the table.
                delay(200) // Пауза между циклами
            }
        }
    }

    /**
     * Safe to call when nothing is polling: the flag is cleared, a null job is skipped, and the
     * label is reset.
     */
    private fun stopPollingParameters() {
        // Cleared before cancelling, so the loop also exits at its next flag check even if it is
        // not suspended yet.
        isPollingParams = false
        // Cancellation reaches the loop at its next suspension point, such as a delay or a
        // withContext switch.
        paramsJob?.cancel()
        paramsJob = null
        btnToggleParamsPoll.text = "▶ Опрашивать параметры"
    }

    private fun refreshAllPorts() {
        // One port list fills both combos, so USB and Bluetooth show the same ports.
        val ports = DesktopObdHelper.getAvailablePorts()
        usbPortCombo.removeAllItems()
        btPortCombo.removeAllItems()
        ports.forEach {
            usbPortCombo.addItem(it)
            btPortCombo.addItem(it)
        }
        // With no ports found, each combo gets a single text entry saying no ports are available.
        if (ports.isEmpty()) {
            usbPortCombo.addItem("Нет доступных COM-портов")
            btPortCombo.addItem("Нет доступных Bluetooth портов")
        }
    }
}
